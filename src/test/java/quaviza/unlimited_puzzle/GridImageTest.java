/*
 * Checks GridImage in its three modes, as the tests use them: 0 plays the tapped picture, 1
 * uploads it and 2 deletes it. Before each test, three plain 300x342 JPEGs (red, green, blue) are
 * written to the SD folder, with pic_list.bin naming them in that order. Upload tests start the
 * picture server themselves. They wait through Touch.await because the result alert arrives only
 * after the upload thread ends.
 */
package quaviza.unlimited_puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import puzzleserver.PictureServer;

@RunWith(RobolectricTestRunner.class)
public class GridImageTest
{
	/**
	 * Format read by GridImage: a <LocalPicList> header line, then one Path= line per picture.
	 */
	static final String LIST = DeviceFolders.SD + "pic_list.bin";
	/**
	 * Cell i is filled with COLOURS[i], so a pixel of the cell shows which file it was decoded
	 * from.
	 */
	static final int[] COLOURS = { Color.RED, Color.GREEN, Color.BLUE };
	String[] paths = new String[3];

	@Before
	public void setUp() throws IOException
	{
		DeviceFolders.reset();
		new File(DeviceFolders.SD).mkdirs();
		StringBuilder list = new StringBuilder("<LocalPicList>\n");
		for (int i = 0; i < 3; i++)
		{
			// Equal colours and a band from x 0 to 0 give a plain single-colour picture.
			paths[i] = Pictures.save(DeviceFolders.SD + "pic" + i + ".jpg",
					Pictures.banded(300, 342, COLOURS[i], COLOURS[i], 0, 0));
			list.append("Path=" + paths[i] + "\n");
		}
		Files.write(new File(LIST).toPath(), list.toString().getBytes());
	}

	static GridImage launch(int fMode)
	{
		// setup() takes the activity through create, start and resume, so the grid and its adapter
		// exist when this returns.
		return Robolectric.buildActivity(GridImage.class, new Intent().putExtra("Grid_MODE", fMode)).setup().get();
	}

	@Test
	public void pickShowsListedPicturesInOrderAndPlaysTheTappedOne()
	{
		GridImage grid = launch(0);
		ListAdapter cells = grid.gridview.getAdapter();
		assertEquals(3, cells.getCount());
		for (int i = 0; i < 3; i++)
		{
			ImageView cell = (ImageView) cells.getView(i, null, grid.gridview);
			// (20,20) lies inside the 150x171 half-size decode. assertColour allows JPEG's drift
			// of up to 12 per channel.
			Pictures.assertColour(COLOURS[i], ((BitmapDrawable) cell.getDrawable()).getBitmap().getPixel(20, 20));
		}

		// Tapping position 1 hands the green picture's path to the game with SELECT_MODE 2.
		grid.gridview.performItemClick(null, 1, 1);
		Intent play = shadowOf(grid).getNextStartedActivity();
		assertEquals(unlimited_puzzle.class.getName(), play.getComponent().getClassName());
		assertEquals(2, play.getExtras().getInt("SELECT_MODE"));
		assertEquals(paths[1], play.getExtras().getString("SELECT_FILE"));
	}

	@Test
	public void noListFileOrAnEmptyOneGivesAnEmptyGrid() throws IOException
	{
		// A missing list file and a zero-byte one must both load as no pictures, without an error.
		new File(LIST).delete();
		assertEquals(0, launch(0).gridview.getAdapter().getCount());
		new File(LIST).createNewFile();
		assertEquals(0, launch(0).gridview.getAdapter().getCount());
	}

	@Test
	public void gridShowsAtMost512Pictures() throws IOException
	{
		StringBuilder list = new StringBuilder("<LocalPicList>\n");
		// 513 lines that cycle through the three paths show two things: repeated paths are kept,
		// and the count stops at 512.
		for (int i = 0; i < 513; i++)
			list.append("Path=" + paths[i % 3] + "\n");
		Files.write(new File(LIST).toPath(), list.toString().getBytes());
		assertEquals(512, launch(0).gridview.getAdapter().getCount());
	}

	@Test
	public void deleteRemovesThePictureAndItsLine() throws Exception
	{
		List<String> before = Files.readAllLines(new File(LIST).toPath());
		GridImage grid = launch(2);
		grid.gridview.performItemClick(null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(grid.getString(R.string.m_del_pic), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's handler runs through the main looper, so the looper is idled
		// before reading the files.
		Touch.idle();

		// The list is rewritten without the tapped line and the old contents go to
		// pic_list_bak.bin. The file is deleted, and the adapter drops its cell, so position 1 now
		// holds the blue picture.
		assertEquals(Arrays.asList("<LocalPicList>", "Path=" + paths[0], "Path=" + paths[2]),
				Files.readAllLines(new File(LIST).toPath()));
		assertEquals(before, Files.readAllLines(new File(DeviceFolders.SD + "pic_list_bak.bin").toPath()));
		assertFalse(new File(paths[1]).exists());
		assertEquals(2, grid.gridview.getAdapter().getCount());
		assertEquals(paths[2], grid.gridview.getAdapter().getItem(1));
	}

	@Test
	public void deleteCancelKeepsAll() throws Exception
	{
		List<String> before = Files.readAllLines(new File(LIST).toPath());
		GridImage grid = launch(2);
		grid.gridview.performItemClick(null, 1, 1);
		// Negative leaves the list, the file and all three cells as they were.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Touch.idle();

		assertEquals(before, Files.readAllLines(new File(LIST).toPath()));
		assertTrue(new File(paths[1]).exists());
		assertEquals(3, grid.gridview.getAdapter().getCount());
	}

	@Test
	public void backKeyGoesBackToTheGame()
	{
		GridImage grid = launch(0);
		// Back starts the game with SELECT_MODE 1 rather than only closing the grid.
		grid.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent game = shadowOf(grid).getNextStartedActivity();
		assertEquals(unlimited_puzzle.class.getName(), game.getComponent().getClassName());
		assertEquals(1, game.getExtras().getInt("SELECT_MODE"));
	}

	/**
	 * In upload mode a tap opens a plain Dialog, so ShadowDialog is used to find it, not
	 * ShadowAlertDialog.
	 */
	private Dialog openUpload(GridImage fGrid, int fPosition)
	{
		fGrid.gridview.performItemClick(null, fPosition, fPosition);
		return ShadowDialog.getLatestDialog();
	}

	private String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void uploadPostsThePictureUnderTheChosenCategoryAndName() throws Exception
	{
		PictureServer server = Server.start();
		try
		{
			GridImage grid = launch(1);
			Dialog dialog = openUpload(grid, 1);
			EditText name = (EditText) dialog.findViewById(R.id.edit_name);
			assertEquals("default", name.getText().toString());
			Spinner category = (Spinner) dialog.findViewById(R.id.spinner_select_mode);
			// The category spinner offers 12 entries. Selecting position 2 posts the picture as
			// type 3, as the getlist query below checks.
			assertEquals(12, category.getAdapter().getCount());
			category.performClick();
			Touch.idle();
			category.setSelection(2);
			Touch.idle();
			name.setText("alice");
			((Button) dialog.findViewById(R.id.upload)).performClick();
			// the upload goes on off the UI thread, and the dialog closes at once
			assertFalse(dialog.isShowing());
			// No alert yet shows the result is still pending on the worker thread. await keeps
			// running the looper until the alert appears, for at most 10 s.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			Touch.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

			assertEquals(grid.getString(R.string.m_upload_success), message());
			// The name typed is saved as the first line of upload_name.bin and fills the name
			// field the next time the dialog opens.
			assertEquals("alice", Files.readAllLines(new File(DeviceFolders.DATA + "upload_name.bin").toPath()).get(0));
			String listed = Server.get("http://db.vendor.example/tomcat/up/*.getlist?type=3&offset=0&select_mode=0");
			assertTrue(listed, listed.startsWith("picID=1;type=3;author=alice;downloadCount=0;"));
			// ISO-8859-1 maps every byte to one char and back, so the stored file must match the
			// original byte for byte. Here it is stored as upl00000001.jpg for picID 1.
			assertTrue(Arrays.equals(Files.readAllBytes(new File(paths[1]).toPath()),
					Server.get("http://db.vendor.example/unlimitpuzzle_pic/upl00000001.jpg").getBytes("ISO-8859-1")));

			// the saved name comes back; Cancel closes without posting
			dialog = openUpload(grid, 0);
			assertEquals("alice", ((EditText) dialog.findViewById(R.id.edit_name)).getText().toString());
			((Button) dialog.findViewById(R.id.cancel)).performClick();
			assertFalse(dialog.isShowing());
			// NODATA for type 1 shows that Cancel posted nothing.
			assertEquals("NODATA", Server.get("http://db.vendor.example/tomcat/up/*.getlist?type=1&offset=0&select_mode=0"));
		} finally
		{
			server.stop();
		}
	}

	/** Uploads and waits for the result that comes back after the upload thread ends. */
	private String upload(GridImage fGrid, int fPosition, String fName) throws InterruptedException
	{
		Dialog dialog = openUpload(fGrid, fPosition);
		// The alert showing before the tap is kept, so the wait ends on a new alert even when its
		// message matches the old one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// With a null name, the dialog's prefilled name is used.
		if (fName != null)
			((EditText) dialog.findViewById(R.id.edit_name)).setText(fName);
		((Button) dialog.findViewById(R.id.upload)).performClick();
		Touch.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return message();
	}

	@Test
	public void uploadFailsWithoutServerOrFile() throws Exception
	{
		GridImage grid = launch(1);
		// No server is running yet, so this first upload fails.
		assertEquals(grid.getString(R.string.m_upload_fail), upload(grid, 0, null));

		PictureServer server = Server.start();
		try
		{
			// With the server up, only the deleted file can make this second upload fail.
			new File(paths[2]).delete();
			assertEquals(grid.getString(R.string.m_upload_fail), upload(grid, 2, null));
		} finally
		{
			server.stop();
		}
	}

	@Test
	public void uploadNameMayFollowAnEmptyNameFileAndHoldAnyCharacter() throws Exception
	{
		// An empty name file must not break the prefill. Two uploads of a name with a parenthesis
		// check that it is written and read back unchanged.
		new File(DeviceFolders.DATA + "upload_name.bin").createNewFile();
		GridImage grid = launch(1);
		upload(grid, 0, "a(b");
		upload(grid, 0, "a(b");
		assertEquals("a(b", Files.readAllLines(new File(DeviceFolders.DATA + "upload_name.bin").toPath()).get(0));
	}
}
