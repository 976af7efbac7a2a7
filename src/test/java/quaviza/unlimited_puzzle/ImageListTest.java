/*
 * Checks ImageList in Type 0. On launch it fetches the server's picture list into picCount, picID
 * and picAuthor. It shows a download button that fills an image view with the first picture. Each
 * test starts from empty device folders. The one that needs a server starts it itself and stops it
 * in finally.
 */
package quaviza.unlimited_puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import puzzleserver.PictureServer;

@RunWith(RobolectricTestRunner.class)
public class ImageListTest
{
	@Before
	public void setUp()
	{
		DeviceFolders.reset();
	}

	static ImageList launch()
	{
		return Robolectric.buildActivity(ImageList.class, new Intent().putExtra("Type", 0)).setup().get();
	}

	/** Presses the download button; the picture view it fills. */
	static ImageView download(ImageList fList)
	{
		// The root layout holds the button as child 0 and the image view as child 1, and they are
		// found by position rather than by id.
		ViewGroup tLayout = (ViewGroup) ((ViewGroup) fList.findViewById(android.R.id.content)).getChildAt(0);
		((Button) tLayout.getChildAt(0)).performClick();
		return (ImageView) tLayout.getChildAt(1);
	}

	@Test
	public void listsAndDownloadsTheFirstPicture() throws Exception
	{
		PictureServer server = Server.start();
		try
		{
			// Red is uploaded as type 3 and blue as type 4, both by bob. Ids follow upload order,
			// so id 1 is the red picture.
			Server.upload(Pictures.jpeg(Pictures.banded(30, 34, Color.RED, Color.RED, 0, 0)), 3);
			Server.upload(Pictures.jpeg(Pictures.banded(30, 34, Color.BLUE, Color.BLUE, 0, 0)), 4);
			ImageList list = launch();
			assertEquals(2, list.picCount);
			assertEquals(Long.valueOf(1), list.picID[0]);
			assertEquals("bob", list.picAuthor[1]);

			ImageView shown = download(list);
			// (15,17) is the centre of the 30x34 picture.
			Pictures.assertColour(Color.RED, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(15, 17));
			String listed = Server.get("http://db.vendor.example/tomcat/up/*.getlist?type=3&offset=0&select_mode=0");
			// Downloading also raises the picture's downloadCount on the server from 0 to 1.
			assertTrue(listed, listed.contains("downloadCount=1;"));

			// no pictures: an empty list
			server.stop();
			// A fresh server starts with no pictures, so a new launch lists none.
			server = Server.start();
			assertEquals(0, launch().picCount);
		} finally
		{
			server.stop();
		}
	}

	@Test
	public void noServerLeavesItEmpty()
	{
		ImageList list = launch();
		assertEquals(0, list.picCount);
		// Without a server the download still sets a drawable, but one holding no bitmap.
		assertNull(((BitmapDrawable) download(list).getDrawable()).getBitmap());
	}
}
