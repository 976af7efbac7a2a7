/*
 * Checks the start activity, the main menu drawn on drawPlan and driven by taps on its start,
 * continue and about rectangles, and the files it handles. A launch without the version1 marker
 * deletes postion.bin and firstPic.bin, then creates version1. Accepting Start deletes
 * postion.bin, copies the bundled pictures to the SD folder once, lists them in pic_list.bin and
 * opens GridImage in mode 0. Each test starts from empty device folders.
 */
package quaviza.unlimited_puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class startTest
{
	@Before
	public void setUp()
	{
		DeviceFolders.reset();
	}

	private start launch()
	{
		return Robolectric.buildActivity(start.class).setup().get();
	}

	/**
	 * Returns the confirmation dialog that tapping the start rectangle raises.
	 */
	private AlertDialog tapStart(start fActivity)
	{
		Touch.tap(fActivity.drawPlan, fActivity.rectStartGame);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Launches what the manifest's MAIN/LAUNCHER filter names, as a phone's launcher does. */
	@Test
	public void launcherShowsMainMenu() throws Exception
	{
		// The launch intent comes from the package manager, so the activity the manifest names as
		// launcher is the one built.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("quaviza.unlimited_puzzle");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof start.MainPlan);
		// Launching also creates the version1 marker in the data folder.
		assertTrue(new File(DeviceFolders.DATA + "version1").exists());
	}

	@Test
	public void startOkCopiesBundledPicturesOnceAndOpensGrid() throws Exception
	{
		start activity = launch();
		// An existing save, which accepting Start must delete.
		new File(DeviceFolders.DATA + "postion.bin").createNewFile();

		AlertDialog dialog = tapStart(activity);
		assertEquals(activity.getString(R.string.m_start_game_will_cover_your_old_game_save_file),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Touch.idle();

		assertFalse(new File(DeviceFolders.DATA + "postion.bin").exists());
		List<String> list = Files.readAllLines(new File(DeviceFolders.SD + "pic_list.bin").toPath());
		// 29 lines: the header plus 28 pictures named default_2.jpg to default_29.jpg, so line i
		// names default_(i+1).
		assertEquals(29, list.size());
		assertEquals("<LocalPicList>", list.get(0));
		for (int i = 1; i <= 28; i++)
		{
			assertEquals("Path=" + DeviceFolders.SD + "default_" + (i + 1) + ".jpg", list.get(i));
		}
		// the first and the last file hold the first and the last bundled picture
		assertSameColour(R.drawable.default_000001, DeviceFolders.SD + "default_2.jpg");
		assertSameColour(R.drawable.default_pic, DeviceFolders.SD + "default_29.jpg");

		Intent grid = shadowOf(activity).getNextStartedActivity();
		assertEquals(GridImage.class.getName(), grid.getComponent().getClassName());
		assertEquals(0, grid.getExtras().getInt("Grid_MODE"));

		// firstPic.bin now marks the copy as done: a second Start copies nothing
		new File(DeviceFolders.SD + "default_2.jpg").delete();
		tapStart(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Touch.idle();
		assertFalse(new File(DeviceFolders.SD + "default_2.jpg").exists());
	}

	@Test
	public void copyThatFailedIsTriedAgainAtTheNextStart() throws Exception
	{
		start activity = launch();
		// a file stands where the picture folder goes, so no picture can be saved
		new File(DeviceFolders.SD).createNewFile();
		tapStart(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Touch.idle();

		new File(DeviceFolders.SD).delete();
		tapStart(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Touch.idle();
		// With the blocking file gone, the second Start copies all 28 pictures and writes the
		// 29-line list.
		assertEquals(29, Files.readAllLines(new File(DeviceFolders.SD + "pic_list.bin").toPath()).size());
	}

	/** Robolectric's surface gives no canvas, as a surface that is not ready yet does. */
	@Test
	public void drawThreadOutlastsFramesWithoutACanvas() throws Exception
	{
		start activity = launch();
		// A DrawPlanThread is built by hand on the activity's surface, and its handler collects
		// any exception. The thread must still be alive after 200 ms and must end once
		// setRunning(false) is called.
		start.DrawPlanThread thread = activity.new DrawPlanThread(activity.drawPlan.getHolder(), activity.drawPlan);
		List<Throwable> errors = new ArrayList<Throwable>();
		thread.setUncaughtExceptionHandler((t, e) -> errors.add(e));
		thread.setRunning(true);
		thread.start();
		Thread.sleep(200);
		assertTrue(thread.isAlive());
		thread.setRunning(false);
		thread.join();
		assertEquals(new ArrayList<Throwable>(), errors);
	}

	private void assertSameColour(int fDrawable, String fFile)
	{
		// The bundled drawable and the saved file are compared at (150,171) within JPEG tolerance,
		// and the copy must be 300 pixels wide.
		int expected = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), fDrawable)
				.getPixel(150, 171);
		Bitmap saved = BitmapFactory.decodeFile(fFile);
		assertEquals(300, saved.getWidth());
		Pictures.assertColour(expected, saved.getPixel(150, 171));
	}

	@Test
	public void startCancelChangesNothing() throws Exception
	{
		start activity = launch();
		new File(DeviceFolders.DATA + "postion.bin").createNewFile();

		AlertDialog dialog = tapStart(activity);
		// Negative keeps postion.bin, writes no list and starts nothing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Touch.idle();

		assertFalse(dialog.isShowing());
		assertTrue(new File(DeviceFolders.DATA + "postion.bin").exists());
		assertFalse(new File(DeviceFolders.SD + "pic_list.bin").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void continueKeepsTheSavedGame() throws Exception
	{
		start activity = launch();
		Touch.tap(activity.drawPlan, activity.rectContiune);
		assertNull("no saved game: nothing opens", shadowOf(activity).getNextStartedActivity());

		Intent newGame = new Intent().putExtra("SELECT_MODE", 2).putExtra("SELECT_FILE", "default_pic");
		// Launching a game in SELECT_MODE 2 creates the saved board. Its positions are kept to
		// compare with the board after resuming.
		int[] saved = Robolectric.buildActivity(unlimited_puzzle.class, newGame).setup().get().pd.puzzlePos.clone();
		// a setup saved with another grid size than the game
		SetupData other = new SetupData();
		other.xPieceNum = 3;
		other.yPieceNum = 3;
		// setupSave.bin is given a 3x3 SetupData while the saved board is 5x5. Resuming must still
		// come back at 5 pieces per side with the same positions.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(DeviceFolders.DATA + "setupSave.bin"));
		out.writeObject(other);
		out.close();

		Touch.tap(activity.drawPlan, activity.rectContiune);
		Intent resume = shadowOf(activity).getNextStartedActivity();
		assertEquals(unlimited_puzzle.class.getName(), resume.getComponent().getClassName());
		unlimited_puzzle game = Robolectric.buildActivity(unlimited_puzzle.class, resume).setup().get();
		assertEquals(5, game.xPieceNum);
		assertArrayEquals(saved, game.pd.puzzlePos);
	}

	@Test
	public void aboutShowsTextAndExitGoesBack()
	{
		start activity = launch();
		Touch.tap(activity.drawPlan, activity.rectAbout);
		Intent aboutIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(About.class.getName(), aboutIntent.getComponent().getClassName());

		About about = Robolectric.buildActivity(About.class, aboutIntent).setup().get();
		assertEquals(about.getString(R.string.m_about_quaviza),
				((TextView) about.findViewById(R.id.about_text)).getText().toString());
		((Button) about.findViewById(R.id.exit)).performClick();
		assertEquals(start.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstLaunchAfterUpdateDropsOldSaveOnce() throws Exception
	{
		File save = new File(DeviceFolders.DATA + "postion.bin");
		File firstPic = new File(DeviceFolders.DATA + "firstPic.bin");
		save.createNewFile();
		firstPic.createNewFile();
		// Both files exist and there is no version1 yet, so this launch deletes them and creates
		// version1. The second launch finds version1 and leaves them.
		launch();
		assertFalse(save.exists());
		assertFalse(firstPic.exists());
		assertTrue(new File(DeviceFolders.DATA + "version1").exists());

		save.createNewFile();
		firstPic.createNewFile();
		launch();
		assertTrue(save.exists());
		assertTrue(firstPic.exists());
	}
}
