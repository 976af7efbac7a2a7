/*
 * Checks how the game reacts to its menu and review prompt depending on which server pages answer.
 * Each test clears the device folders, starts the picture server on port 80 and launches the game.
 * It then taps menu items or the review prompt and inspects either the next started activity or
 * the newest alert's message. A test that stops the server sets the field to null so tearDown
 * skips it.
 */
package quaviza.unlimited_puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import puzzleserver.PictureServer;

/** The game's server checks, with the picture-server stand-in up, down, or only its status page up. */
@RunWith(RobolectricTestRunner.class)
public class GameNetworkTest
{
	/**
	 * Null once a test has stopped it; it must be stopped before anything else can bind port 80.
	 */
	PictureServer server;
	unlimited_puzzle game;

	@Before
	public void setUp() throws Exception
	{
		DeviceFolders.reset();
		server = Server.start();
		game = unlimited_puzzleTest.launch(2, "default_pic");
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop();
	}

	private String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void serverUpOpensBrowseAndUpload()
	{
		// Item 25 starts ImageViewer with Type 4 and item 2 starts GridImage in Grid_MODE 1.
		// getNextStartedActivity removes each intent from the queue, so the second call sees only
		// the upload intent.
		shadowOf(game).clickMenuItem(25);
		Intent browse = shadowOf(game).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), browse.getComponent().getClassName());
		assertEquals(4, browse.getExtras().getInt("Type"));

		shadowOf(game).clickMenuItem(2);
		Intent upload = shadowOf(game).getNextStartedActivity();
		assertEquals(GridImage.class.getName(), upload.getComponent().getClassName());
		assertEquals(1, upload.getExtras().getInt("Grid_MODE"));
	}

	@Test
	public void onlyStatusServerUpMeansMaintenance() throws Exception
	{
		server.stop();
		server = null;
		HttpServer status = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		status.createContext("/serverok.html", exchange -> {
			exchange.sendResponseHeaders(200, 8);
			exchange.getResponseBody().write("serverok".getBytes());
			exchange.close();
		});
		status.start();
		try
		{
			shadowOf(game).clickMenuItem(21);
			assertEquals(game.getString(R.string.m_server_is_maintain), message());
			assertNull(shadowOf(game).getNextStartedActivity());
		} finally
		{
			// stop(0) frees port 80 at once for the next test's setUp.
			status.stop(0);
		}
	}

	@Test
	public void noServerMeansNoNetwork()
	{
		server.stop();
		server = null;
		shadowOf(game).clickMenuItem(2);
		assertEquals(game.getString(R.string.m_network_is_not_opened), message());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void reviewNowRecordsAndOpensTheMarket() throws Exception
	{
		// The game is launched again so that it starts with the review file just written, not the
		// one that existed in setUp.
		unlimited_puzzleTest.writeReview(0, 26);
		game = unlimited_puzzleTest.launch(2, "default_pic");
		unlimited_puzzleTest.reviewPrompt(game).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the click's handler, and any activity or dialog it posts, take
		// effect before the asserts.
		Touch.idle();

		// The second line of the review file changes from reviewtype=0 to 1 here. The next test
		// shows it stays 0 when no server answers.
		assertEquals("reviewtype=1", unlimited_puzzleTest.review().get(1));
		Intent market = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=quaviza.unlimited_puzzle"), market.getData());
	}

	@Test
	public void reviewNowWithoutStatusServerRecordsNothing() throws Exception
	{
		server.stop();
		server = null;
		unlimited_puzzleTest.writeReview(0, 26);
		game = unlimited_puzzleTest.launch(2, "default_pic");
		unlimited_puzzleTest.reviewPrompt(game).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Touch.idle();

		assertEquals(game.getString(R.string.m_network_is_not_opened), message());
		assertEquals("reviewtype=0", unlimited_puzzleTest.review().get(1));
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
