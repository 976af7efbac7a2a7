/*
 * Checks ImageViewer, which shows four pictures of the category given as Type. Taps on rectangles
 * of its drawPlan view drive it: next, last, sort, exit, and get and drop on each tile. viewPicID
 * holds the four ids shown, with 0 for an empty tile. Get saves the picture to the SD folder, adds
 * it to pic_list.bin and writes it to drop.bin. Drop only writes drop.bin. In both cases the tile
 * is refilled with the next picture, and later launches skip that id.
 */
package quaviza.unlimited_puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import puzzleserver.PictureServer;

/** Browsing the picture-server stand-in: 54 pictures of category 1 (ids 1 to 54), one of category 2 (id 55). */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest
{
	/**
	 * One test replaces this server with a new one, so tearDown stops whichever is current.
	 */
	PictureServer server;

	@Before
	public void setUp() throws Exception
	{
		DeviceFolders.reset();
		new File(DeviceFolders.SD).mkdirs();
		server = Server.start();
		byte[] picture = Pictures.jpeg(Pictures.banded(30, 34, Color.CYAN, Color.CYAN, 0, 0));
		for (int i = 0; i < 54; i++)
			Server.upload(picture, 1);
		Server.upload(picture, 2);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	static ImageViewer launch(int fType)
	{
		return Robolectric.buildActivity(ImageViewer.class, new Intent().putExtra("Type", fType)).setup().get();
	}

	static void assertTiles(ImageViewer fViewer, long... fIDs)
	{
		// The expected ids are boxed to compare with viewPicID element by element.
		assertArrayEquals(Arrays.stream(fIDs).boxed().toArray(), fViewer.viewPicID);
	}

	@Test
	public void browsePagesByFourAcrossServerPagesAndSorts()
	{
		ImageViewer viewer = launch(1);
		assertTiles(viewer, 1, 2, 3, 4);
		// The tiles hold decoded small bitmaps, not only ids.
		assertNotNull(viewer.bmpm.viewSmallBitmap[3]);

		Touch.tap(viewer.drawPlan, viewer.rectButtonNext);
		assertTiles(viewer, 5, 6, 7, 8);
		Touch.tap(viewer.drawPlan, viewer.rectButtonLast);
		assertTiles(viewer, 1, 2, 3, 4);
		// Twelve Next taps from page 1 land on page 13, ids 4*12+1 = 49 to 52. Last then goes back
		// one page to 45 to 48.
		for (int i = 0; i < 12; i++)
			Touch.tap(viewer.drawPlan, viewer.rectButtonNext);
		assertTiles(viewer, 49, 50, 51, 52);
		Touch.tap(viewer.drawPlan, viewer.rectButtonLast);
		assertTiles(viewer, 45, 46, 47, 48);

		// Sort reverses the order and starts from the top again: ids 54, 53, 52, 51.
		Touch.tap(viewer.drawPlan, viewer.rectButtonSort);
		assertTiles(viewer, 54, 53, 52, 51);
	}

	static String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void lastAtTheFirstPageShowsNothingEarlierAndNextGoesOn()
	{
		ImageViewer viewer = launch(1);
		// On the first page, Last keeps the tiles and shows the no-next-image message.
		Touch.tap(viewer.drawPlan, viewer.rectButtonLast);
		assertTiles(viewer, 1, 2, 3, 4);
		assertEquals(viewer.getString(R.string.m_no_next_image_in_network), message());
		Touch.tap(viewer.drawPlan, viewer.rectButtonNext);
		assertTiles(viewer, 5, 6, 7, 8);
	}

	@Test
	public void reloadOfAShortPageLeavesTheOtherTilesEmpty() throws Exception
	{
		ImageViewer viewer = launch(1);
		// the server now holds pictures 1 and 2 of category 1, and 3 and 4 of category 5
		server.stop();
		server = Server.start();
		byte[] picture = Pictures.jpeg(Pictures.banded(30, 34, Color.CYAN, Color.CYAN, 0, 0));
		for (int type : new int[] { 1, 1, 5, 5 })
			Server.upload(picture, type);
		Touch.tap(viewer.drawPlan, viewer.rectButtonSort);
		// Reloading finds two pictures, so the last two tiles are reset to 0 instead of keeping
		// the ids shown before.
		assertTiles(viewer, 2, 1, 0, 0);
	}

	@Test
	public void getAndDropAfterMovingBackFetchThePictureAfterTheShownOnes()
	{
		ImageViewer viewer = launch(1);
		Touch.tap(viewer.drawPlan, viewer.rectButtonNext);
		Touch.tap(viewer.drawPlan, viewer.rectButtonLast);
		// Tiles show 1 to 4 after moving forward and back. Get on tile 0 replaces id 1 with 5, the
		// first picture after the shown ones, and leaves the other tiles in place.
		Touch.tap(viewer.drawPlan, viewer.rectButtonGet[0]);
		assertTiles(viewer, 5, 2, 3, 4);

		// A new viewer skips id 1, now listed in drop.bin, so it starts at 2. Dropping tile 1 (id
		// 3) then brings in 6.
		viewer = launch(1);
		assertTiles(viewer, 2, 3, 4, 5);
		Touch.tap(viewer.drawPlan, viewer.rectButtonNext);
		Touch.tap(viewer.drawPlan, viewer.rectButtonLast);
		Touch.tap(viewer.drawPlan, viewer.rectButtonDrop[1]);
		assertTiles(viewer, 2, 6, 4, 5);
	}

	@Test
	public void getOfTheLastPictureLeavesThePlaceholderDrawn()
	{
		ImageViewer viewer = launch(2);
		// Category 2 holds only id 55, so taking it leaves every tile empty and shows the
		// no-next-image message.
		Touch.tap(viewer.drawPlan, viewer.rectButtonGet[0]);
		assertTiles(viewer, 0, 0, 0, 0);
		assertEquals(viewer.getString(R.string.m_no_next_image_in_network), message());
		Bitmap screen = Bitmap.createBitmap(viewer.sp.lcdWidth, viewer.sp.lcdHeight, Bitmap.Config.ARGB_8888);
		viewer.drawPlan.onDraw(new Canvas(screen));
		// With nothing left to show, drawing must still paint the title. A zero ARGB pixel would
		// mean nothing was drawn at its centre.
		assertNotEquals(0, screen.getPixel(viewer.rectTitle.centerX(), viewer.rectTitle.centerY()));
	}

	@Test
	public void emptyCategoryShowsPlaceholders()
	{
		// Category 5 has no pictures: the tiles are empty but still get placeholder bitmaps, and
		// the no-image message appears. Category 2 fills only its first tile.
		ImageViewer viewer = launch(5);
		assertTiles(viewer, 0, 0, 0, 0);
		assertNotNull(viewer.bmpm.viewSmallBitmap[0]);
		assertEquals(viewer.getString(R.string.m_no_image_in_network), message());

		assertTiles(launch(2), 55, 0, 0, 0);
	}

	@Test
	public void exitGoesBackToTheGame()
	{
		ImageViewer viewer = launch(1);
		// Exit starts the game with SELECT_MODE 1.
		Touch.tap(viewer.drawPlan, viewer.rectButtonExit);
		Intent game = shadowOf(viewer).getNextStartedActivity();
		assertEquals(unlimited_puzzle.class.getName(), game.getComponent().getClassName());
		assertEquals(1, game.getExtras().getInt("SELECT_MODE"));
	}

	@Test
	public void getSavesListsDropsAndCountsThePicture() throws Exception
	{
		ImageViewer viewer = launch(1);
		Touch.tap(viewer.drawPlan, viewer.rectButtonGet[0]);

		// Picture id 1 is saved in the SD folder as web_1.jpg.
		String saved = DeviceFolders.SD + "web_1.jpg";
		Pictures.assertColour(Color.CYAN, BitmapFactory.decodeFile(saved).getPixel(15, 17));
		List<String> list = Files.readAllLines(new File(DeviceFolders.SD + "pic_list.bin").toPath());
		assertEquals(Arrays.asList("<LocalPicList>", "Path=" + saved), list);
		assertEquals(Arrays.asList("<DropPicList>", "DropPic=1"),
				Files.readAllLines(new File(DeviceFolders.DATA + "drop.bin").toPath()));
		String listed = Server.get("http://db.vendor.example/tomcat/up/*.getlist?type=1&offset=0&select_mode=0");
		// Get also raises the picture's downloadCount to 1.
		assertTrue(listed, listed.startsWith("picID=1;type=1;author=bob;downloadCount=1;"));
		assertTiles(viewer, 5, 2, 3, 4);

		// the game's picture grid now offers it
		GridImage grid = GridImageTest.launch(0);
		assertEquals(saved, grid.gridview.getAdapter().getItem(0));
	}

	@Test
	public void dropHidesThePictureForGood() throws Exception
	{
		ImageViewer viewer = launch(1);
		Touch.tap(viewer.drawPlan, viewer.rectButtonDrop[1]);

		assertEquals(Arrays.asList("<DropPicList>", "DropPic=2"),
				Files.readAllLines(new File(DeviceFolders.DATA + "drop.bin").toPath()));
		assertTiles(viewer, 1, 5, 3, 4);
		assertTiles(launch(1), 1, 3, 4, 5);
	}
}
