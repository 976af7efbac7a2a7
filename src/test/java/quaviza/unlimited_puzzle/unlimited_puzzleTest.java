/*
 * Robolectric tests that start the unlimited_puzzle activity with a mode and a picture path in its
 * intent, then drive it through touches on its drawn rectangles, menu items and dialog buttons.
 * They check the activity's fields and the files it writes under DeviceFolders. The static helpers
 * write or read the setup, position, score and prompt files directly, so a test can seed state
 * before launch or check what was saved afterwards. Each test starts after DeviceFolders.reset,
 * and a second launch within one test is how a test checks that saved state carries over.
 */
package quaviza.unlimited_puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class unlimited_puzzleTest
{
	/**
	 * The score file for the 5-piece grid and its backup copy; the solving test expects the backup
	 * to hold the score as it was before the puzzle was solved.
	 */
	static final String SCORE5 = DeviceFolders.DATA + "score5.bin";
	static final String SCORE5_BACK = DeviceFolders.DATA + "score5b.bin";

	@Before
	public void setUp()
	{
		DeviceFolders.reset();
	}

	/**
	 * Builds the activity with Robolectric and takes it through setup(), so the game has loaded
	 * its picture and cut its pieces before the test touches it. Mode 1 with a null file is the
	 * resume path that continueRestoresPositionsAndGrid checks; every other test uses mode 2 with
	 * a file.
	 */
	static unlimited_puzzle launch(int fMode, String fFile)
	{
		Intent tIntent = new Intent().putExtra("SELECT_MODE", fMode).putExtra("SELECT_FILE", fFile);
		return Robolectric.buildActivity(unlimited_puzzle.class, tIntent).setup().get();
	}

	/**
	 * Serializes a SetupData to setupSave.bin before launch, so the game starts with a square
	 * fPieceNum grid and the given rollType instead of the defaults.
	 */
	static void saveSetup(int fPieceNum, int fRollType) throws IOException
	{
		SetupData tSetup = new SetupData();
		tSetup.xPieceNum = fPieceNum;
		tSetup.yPieceNum = fPieceNum;
		tSetup.rollType = fRollType;
		ObjectOutputStream tOut = new ObjectOutputStream(new FileOutputStream(DeviceFolders.DATA + "setupSave.bin"));
		tOut.writeObject(tSetup);
		tOut.close();
	}

	/**
	 * Reads setupSave.bin back as the game wrote it, for checks after a setup change or an import.
	 */
	static SetupData savedSetup() throws Exception
	{
		ObjectInputStream tIn = new ObjectInputStream(new FileInputStream(DeviceFolders.DATA + "setupSave.bin"));
		SetupData tSetup = (SetupData) tIn.readObject();
		tIn.close();
		return tSetup;
	}

	/**
	 * Gives both arrays fPieceNum entries before loadPos, so the result can be compared with the
	 * live puzzlePos of a grid with that many pieces.
	 */
	static int[] savedPositions(int fPieceNum) throws IOException
	{
		PosData tData = new PosData();
		tData.puzzlePos = new int[fPieceNum];
		tData.puzzleDir = new int[fPieceNum];
		tData.loadPos();
		return tData.puzzlePos;
	}

	/** Puts every piece home and upright, then swaps the pieces of slots f1 and f2. */
	static void almostSolve(unlimited_puzzle fGame, int f1, int f2)
	{
		for (int i = 0; i < fGame.allPieceNum; i++)
		{
			fGame.pd.puzzlePos[i] = i;
			fGame.pd.puzzleDir[i] = 0;
		}
		// With f1 equal to f2, the board is left fully solved: the rotation test and the
		// setup-reset test rely on this.
		fGame.swapPiece(f1, f2);
	}

	/**
	 * Imitates dragging a piece: a down event inside the fFrom slot's rectangle, then an up event
	 * inside the fTo slot's rectangle.
	 */
	static void drag(unlimited_puzzle fGame, int fFrom, int fTo)
	{
		Touch.event(fGame.drawPlan, MotionEvent.ACTION_DOWN, fGame.rectPuzzle[fFrom]);
		Touch.event(fGame.drawPlan, MotionEvent.ACTION_UP, fGame.rectPuzzle[fTo]);
	}

	/**
	 * Writes a score file in the tagged layout that readScore parses, one key per line between
	 * <score5> and <score5_end>.
	 */
	static void writeScore5(String fPath, int fScore) throws IOException
	{
		Files.write(new File(fPath).toPath(), ("<score5>\nscore=" + fScore + "\n<score5_end>\n").getBytes());
	}

	@Test
	public void newGameCutsThePictureShufflesAndSaves() throws Exception
	{
		// The folder is created first because Pictures.save writes into it.
		new File(DeviceFolders.SD).mkdirs();
		// Both bands are green, so every piece is plain green and the colour check does not depend
		// on where the shuffle puts a piece.
		String file = Pictures.save(DeviceFolders.SD + "green.jpg", Pictures.banded(300, 342, Color.GREEN, Color.GREEN, 0, 0));
		unlimited_puzzle game = launch(2, file);

		assertEquals(file, game.pd.picName);
		// 25 pieces is the default 5x5 grid, and piece 12 is its middle one.
		assertEquals(25, game.allPieceNum);
		assertEquals(25, game.bmpm.puzzlePBmp.length);
		Pictures.assertColour(Color.GREEN, game.bmpm.puzzlePBmp[12].getPixel(10, 10));
		// After sorting, the positions must read 0 to 24. This proves the shuffle is a
		// permutation: no slot is lost or repeated.
		int[] sorted = game.pd.puzzlePos.clone();
		Arrays.sort(sorted);
		for (int i = 0; i < 25; i++)
			assertEquals(i, sorted[i]);
		// The positions saved to disk must match the ones in memory right after the new game.
		assertArrayEquals(game.pd.puzzlePos, savedPositions(25));
		assertTrue(new File(DeviceFolders.DATA + "posSave.bin").exists());
	}

	@Test
	public void missingOrUnreadablePictureFallsBackToDefault() throws Exception
	{
		// The expected colour is taken from the bundled default picture, so the check compares the
		// fallback with the real resource.
		int defaultColour = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
				R.drawable.default_pic).getPixel(150, 171);
		unlimited_puzzle game = launch(2, DeviceFolders.DATA + "missing.jpg");
		assertEquals(defaultColour, game.bmpm.puzzlePBmp[12].getPixel(10, 10));

		// A file that exists but holds no image data must fall back to the default picture in the
		// same way as a missing path.
		Files.write(new File(DeviceFolders.DATA + "broken.jpg").toPath(), "not a picture".getBytes());
		game = launch(2, DeviceFolders.DATA + "broken.jpg");
		assertEquals(defaultColour, game.bmpm.puzzlePBmp[12].getPixel(10, 10));
	}

	@Test
	public void dragSwapsTwoPiecesAndSaves() throws Exception
	{
		unlimited_puzzle game = launch(2, "default_pic");
		// Slots 0 and 1 are swapped, and 2 and 3 are swapped as well. Dragging 0 onto 1 then fixes
		// only the first pair, so the board stays unsolved and pieceComplete must stay false.
		almostSolve(game, 0, 1);
		game.swapPiece(2, 3);

		drag(game, 0, 1);

		assertEquals(0, game.pd.puzzlePos[0]);
		assertEquals(1, game.pd.puzzlePos[1]);
		assertFalse(game.pieceComplete);
		assertArrayEquals(game.pd.puzzlePos, savedPositions(25));
	}

	@Test
	public void solvingAddsScoreKeepsBackupAndOffersNextGame() throws Exception
	{
		// A seeded score of 100 is read at launch into nowScore. After the solve it grows to 145
		// to 150, per the points noted below.
		writeScore5(SCORE5, 100);
		unlimited_puzzle game = launch(2, "default_pic");
		assertEquals(100, game.nowScore);
		almostSolve(game, 0, 1);

		drag(game, 0, 1);

		assertTrue(game.pieceComplete);
		int score = game.readScore(5);
		// 15 to 20 points, 30 more for 5x5 with rotation (the default setup)
		assertTrue(score + " points", score >= 145 && score <= 150);
		// The backup holds the old score of 100, so it was copied before the new total was
		// written.
		assertEquals(Arrays.asList("<score5>", "score=100", "<score5_end>"), Files.readAllLines(new File(SCORE5_BACK).toPath()));

		// the next touch offers a new picture or a reshuffle
		Touch.event(game.drawPlan, MotionEvent.ACTION_DOWN, game.rectPuzzle[5]);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.m_complete_puzzle), shadowOf(dialog).getMessage().toString());
		// The neutral button leads to GridImage with Grid_MODE 0. The positive button below
		// instead starts a fresh shuffle on the same picture, which leaves the board unsolved.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Touch.idle();
		Intent grid = shadowOf(game).getNextStartedActivity();
		assertEquals(GridImage.class.getName(), grid.getComponent().getClassName());
		assertEquals(0, grid.getExtras().getInt("Grid_MODE"));

		Touch.event(game.drawPlan, MotionEvent.ACTION_DOWN, game.rectPuzzle[5]);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Touch.idle();
		assertFalse(game.pieceComplete);
		assertFalse(game.checkPieceComplete());
	}

	@Test
	public void scoreIsReadFromBackupWhenTheFileHasNone() throws Exception
	{
		unlimited_puzzle game = launch(2, "default_pic");
		// An empty score5.bin has no score line, so readScore(5) must fall back to the backup file
		// and return its 40.
		new File(SCORE5).createNewFile();
		writeScore5(SCORE5_BACK, 40);
		assertEquals(40, game.readScore(5));
	}

	@Test
	public void continueRestoresPositionsAndGrid() throws Exception
	{
		unlimited_puzzle game = launch(2, "default_pic");
		// a 3x3 game, as the setup dialog's OK makes it
		game.sd.xPieceNum = 3;
		game.sd.yPieceNum = 3;
		// The 3x3 setup is saved before createNewGame(true), so the relaunch in mode 1 finds both
		// the grid size and the positions that game saved.
		game.saveSetupData();
		game.createNewGame(true);
		int[] positions = game.pd.puzzlePos.clone();

		// Mode 1 with no file must restore the 3x3 grid and the exact saved order rather than
		// shuffle.
		unlimited_puzzle resumed = launch(1, null);

		assertEquals(3, resumed.xPieceNum);
		assertEquals(9, resumed.allPieceNum);
		assertArrayEquals(positions, resumed.pd.puzzlePos);
	}

	@Test
	public void rotationFlipsOnTwoTapsAndSolvesOnlyUpright() throws Exception
	{
		// rollType 1 is saved before launch so the first game already uses rotation. The test then
		// expects some pieces to start turned and the 180-degree bitmaps to exist.
		saveSetup(5, 1);
		unlimited_puzzle game = launch(2, "default_pic");
		int flipped = 0;
		for (int i = 0; i < 25; i++)
			flipped += game.pd.puzzleDir[i];
		assertTrue("some pieces start turned", flipped > 0);
		assertNotNull(game.bmpm.puzzlePBmpR180[0]);

		almostSolve(game, 0, 0);
		// Only piece 4 is turned on an otherwise solved board, so checkPieceComplete must fail for
		// that reason alone.
		game.pd.puzzleDir[4] = 1;
		assertFalse(game.checkPieceComplete());

		// Two taps on the same slot are needed: the first leaves the direction at 1, and the
		// second turns it back to 0. That completes the board and sets pieceComplete.
		Touch.tap(game.drawPlan, game.rectPuzzle[4]);
		assertEquals("the first tap only arms", 1, game.pd.puzzleDir[4]);
		Touch.tap(game.drawPlan, game.rectPuzzle[4]);
		assertEquals(0, game.pd.puzzleDir[4]);
		assertTrue(game.pieceComplete);
	}

	@Test
	public void commandButtons()
	{
		unlimited_puzzle game = launch(2, "default_pic");
		// The OK-picture button toggles showOKPic on each tap. The setup button opens the options
		// menu, where item 11 must exist, and save-and-exit moves the task to the back.
		Touch.tap(game.drawPlan, game.rectButtonOKPic);
		assertTrue(game.showOKPic);
		Touch.tap(game.drawPlan, game.rectButtonOKPic);
		assertFalse(game.showOKPic);

		Touch.tap(game.drawPlan, game.rectButtonSetup);
		assertNotNull(shadowOf(game).getOptionsMenu().findItem(11));

		Touch.tap(game.drawPlan, game.rectButtonSaveExit);
		assertTrue(shadowOf(game).isTaskMovedToBack());
	}

	@Test
	public void localAndDeleteOpenThePictureGrid()
	{
		unlimited_puzzle game = launch(2, "default_pic");
		// Menu item 11 starts the picture grid with Grid_MODE 0, and item 5 starts GridImage with
		// Grid_MODE 2.
		shadowOf(game).clickMenuItem(11);
		assertEquals(0, shadowOf(game).getNextStartedActivity().getExtras().getInt("Grid_MODE"));
		shadowOf(game).clickMenuItem(5);
		Intent delete = shadowOf(game).getNextStartedActivity();
		assertEquals(GridImage.class.getName(), delete.getComponent().getClassName());
		assertEquals(2, delete.getExtras().getInt("Grid_MODE"));
	}

	@Test
	public void galleryPictureIsCroppedSavedListedAndPlayed() throws Exception
	{
		unlimited_puzzle game = launch(2, "default_pic");
		shadowOf(game).clickMenuItem(12);
		ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
		// The started intent wraps the gallery pick intent in EXTRA_INTENT, so the pick action is
		// read from inside it.
		Intent picker = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, picker.getAction());

		// 600x400, green from x 100 to 500: cropped to the middle, no red stays
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The crop keeps the full height of 400 and a width of 400*300/342, about 351, centred
		// from x 125 to x 475. That band lies inside the green 100 to 500, so both corners checked
		// below are green.
		shadowOf(game.getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(Pictures.jpeg(Pictures.banded(600, 400, Color.RED, Color.GREEN, 100, 500))));
		// The picked content URI is returned as if the gallery had answered, which triggers the
		// crop, the save, the listing and a new game.
		shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		String saved = DeviceFolders.SD + "local_0.jpg";
		Bitmap bitmap = BitmapFactory.decodeFile(saved);
		assertEquals(300, bitmap.getWidth());
		assertEquals(342, bitmap.getHeight());
		Pictures.assertColour(Color.GREEN, bitmap.getPixel(1, 1));
		Pictures.assertColour(Color.GREEN, bitmap.getPixel(298, 340));
		// The import is appended as the last "Path=" line of pic_list.bin, and localPicNameCount
		// in the saved setup rises to 1 for this first local picture.
		List<String> list = Files.readAllLines(new File(DeviceFolders.SD + "pic_list.bin").toPath());
		assertEquals("Path=" + saved, list.get(list.size() - 1));
		assertEquals(saved, game.pd.picName);
		assertEquals(1, savedSetup().localPicNameCount);
		Pictures.assertColour(Color.GREEN, game.bmpm.puzzlePBmp[0].getPixel(10, 10));
	}

	@Test
	public void cameraShotIsTurnedWhenLandscapeAndImported() throws Exception
	{
		unlimited_puzzle game = launch(2, "default_pic");
		shadowOf(game).clickMenuItem(13);
		ShadowActivity.IntentForResult shot = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The camera is told to write its shot to camera.jpg, and the test places its picture at
		// that path before delivering the result.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("camera.jpg", output.getLastPathSegment());

		// landscape, red left half: turned a quarter clockwise, red is on top
		Pictures.save(output.getPath(), Pictures.banded(684, 600, Color.BLUE, Color.RED, 0, 342));
		// A null result intent is enough, because the game reads the shot from the output file it
		// named.
		shadowOf(game).receiveResult(shot.intent, Activity.RESULT_OK, null);

		// A 684x600 shot turned a quarter clockwise becomes 600x684, which halves exactly to
		// 300x342. The red left half (x below 342) ends up above y 171, so (250,60) is red and
		// (50,280) is blue.
		Bitmap bitmap = BitmapFactory.decodeFile(DeviceFolders.SD + "local_0.jpg");
		assertEquals(300, bitmap.getWidth());
		assertEquals(342, bitmap.getHeight());
		Pictures.assertColour(Color.RED, bitmap.getPixel(250, 60));
		Pictures.assertColour(Color.BLUE, bitmap.getPixel(50, 280));
		assertEquals(DeviceFolders.SD + "local_0.jpg", game.pd.picName);
	}

	@Test
	public void setupOkSavesGridAndRotationAndStartsNewGame() throws Exception
	{
		unlimited_puzzle game = launch(2, "default_pic");
		// Menu item 3 opens the setup dialog. Spinner position 0 is expected to give a 3x3 grid,
		// and roll position 1 to give rollType 1.
		shadowOf(game).clickMenuItem(3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinner_select_mode)).setSelection(0);
		((Spinner) dialog.findViewById(R.id.spinner_roll_type)).setSelection(1);
		Touch.idle();
		((Button) dialog.findViewById(R.id.ok)).performClick();

		// OK closes the dialog, saves the setup and starts a 9-piece game whose positions are also
		// saved.
		assertFalse(dialog.isShowing());
		SetupData setup = savedSetup();
		assertEquals(3, setup.xPieceNum);
		assertEquals(3, setup.yPieceNum);
		assertEquals(1, setup.rollType);
		assertEquals(9, game.allPieceNum);
		assertArrayEquals(game.pd.puzzlePos, savedPositions(9));
	}

	@Test
	public void setupResetsPiecesAndDropListAndCancels() throws Exception
	{
		unlimited_puzzle game = launch(2, "default_pic");
		almostSolve(game, 0, 0);
		shadowOf(game).clickMenuItem(3);
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.button_reset)).performClick();
		int[] sorted = new int[25];
		for (int i = 0; i < 25; i++)
			sorted[i] = i;
		assertFalse("shuffled anew", Arrays.equals(sorted, game.pd.puzzlePos));

		// drop.bin is seeded with one entry. The drop-reset button must cut it down to the header
		// line and show the reset message.
		Files.write(new File(DeviceFolders.DATA + "drop.bin").toPath(), "<DropPicList>\nDropPic=3\n".getBytes());
		shadowOf(game).clickMenuItem(3);
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.button_drop_reset)).performClick();
		assertEquals(Arrays.asList("<DropPicList>"), Files.readAllLines(new File(DeviceFolders.DATA + "drop.bin").toPath()));
		assertEquals(game.getString(R.string.m_drop_image_list_have_be_reset),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(game).clickMenuItem(3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinner_select_mode)).setSelection(0);
		Touch.idle();
		((Button) dialog.findViewById(R.id.cancel)).performClick();
		// Cancel closes the dialog without saving: setupSave.bin stays absent even though a
		// spinner was changed first.
		assertFalse(dialog.isShowing());
		assertFalse(new File(DeviceFolders.DATA + "setupSave.bin").exists());
	}

	@Test
	public void helpShowsBothTextsAndCloses()
	{
		unlimited_puzzle game = launch(2, "default_pic");
		// Menu item 4 opens the help dialog with its two texts, and its exit button closes it.
		shadowOf(game).clickMenuItem(4);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(game.getString(R.string.m_help_contenta), ((TextView) dialog.findViewById(R.id.help1)).getText().toString());
		assertEquals(game.getString(R.string.m_help_contentb), ((TextView) dialog.findViewById(R.id.help2)).getText().toString());
		((Button) dialog.findViewById(R.id.exit)).performClick();
		assertFalse(dialog.isShowing());
	}

	static final String REVIEW = DeviceFolders.DATA + "review.bin";

	/**
	 * Writes the prompt file in the tagged layout read at launch: reviewtype and reviewcount, one
	 * per line.
	 */
	static void writeReview(int fType, int fCount) throws IOException
	{
		Files.write(new File(REVIEW).toPath(),
				("<review>\nreviewtype=" + fType + "\nreviewcount=" + fCount + "\n<review_end>\n").getBytes());
	}

	static List<String> review() throws IOException
	{
		return Files.readAllLines(new File(REVIEW).toPath());
	}

	/**
	 * With the prompt due, the first down touch on the board shows the prompt dialog; the message
	 * is checked so that no other dialog is taken for it.
	 */
	static AlertDialog reviewPrompt(unlimited_puzzle fGame)
	{
		Touch.event(fGame.drawPlan, MotionEvent.ACTION_DOWN, fGame.rectPuzzle[0]);
		AlertDialog tDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(fGame.getString(R.string.m_take_review_info), shadowOf(tDialog).getMessage().toString());
		return tDialog;
	}

	@Test
	public void launchesAreCountedAndLaterStartsTheCountAgain() throws Exception
	{
		// Each launch raises the count by one from an empty start, and at a count of 2 the prompt
		// is not yet due.
		launch(2, "default_pic");
		assertEquals(Arrays.asList("<review>", "reviewtype=0", "reviewcount=1", "<review_end>"), review());
		unlimited_puzzle game = launch(2, "default_pic");
		assertEquals("reviewcount=2", review().get(2));
		assertFalse(game.showReview);

		// With the count seeded at 26, the prompt shows; its neutral button puts the count back to
		// 0 and keeps type 0.
		writeReview(0, 26);
		game = launch(2, "default_pic");
		reviewPrompt(game).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Touch.idle();
		assertEquals(Arrays.asList("<review>", "reviewtype=0", "reviewcount=0", "<review_end>"), review());
	}

	@Test
	public void noStopsThePromptForGood() throws Exception
	{
		writeReview(0, 26);
		unlimited_puzzle game = launch(2, "default_pic");
		// The negative button sets type 1. After that, a later launch neither shows the prompt nor
		// changes the type.
		reviewPrompt(game).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Touch.idle();
		assertEquals("reviewtype=1", review().get(1));

		game = launch(2, "default_pic");
		assertFalse(game.showReview);
		assertEquals("reviewtype=1", review().get(1));
	}
}
