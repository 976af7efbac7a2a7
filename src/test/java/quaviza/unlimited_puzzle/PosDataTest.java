/*
 * Checks PosData's saving and loading of piece positions and directions. board builds a square
 * board with fPieceNum pieces per side, using the arrays passed in.
 */
package quaviza.unlimited_puzzle;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class PosDataTest
{
	@Before
	public void setUp()
	{
		DeviceFolders.reset();
	}

	static PosData board(int fPieceNum, int[] fPos, int[] fDir)
	{
		PosData tData = new PosData();
		tData.xPieceNum = fPieceNum;
		tData.yPieceNum = fPieceNum;
		tData.puzzlePos = fPos;
		tData.puzzleDir = fDir;
		return tData;
	}

	@Test
	public void aSaveReplacesTheLastOneWhole() throws Exception
	{
		int[] longPos = new int[25];
		int[] longDir = new int[25];
		Arrays.fill(longPos, 7);
		Arrays.fill(longDir, 1);
		// A 5x5 save of 25 sevens is overwritten by a 3x3 save of 9 entries.
		board(5, longPos, longDir).savePos();
		int[] pos = { 2, 0, 1, 5, 4, 3, 8, 7, 6 };
		int[] dir = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		board(3, pos, dir).savePos();

		// Loading into 25-long zeroed arrays gives the 9 saved values followed by zeros, so no
		// trace of the longer save remains.
		PosData loaded = board(5, new int[25], new int[25]);
		loaded.loadPos();
		assertArrayEquals(Arrays.copyOf(pos, 25), loaded.puzzlePos);
		assertArrayEquals(Arrays.copyOf(dir, 25), loaded.puzzleDir);
	}

	@Test
	public void noSaveKeepsTheBoard() throws Exception
	{
		// With no save on disk, loadPos leaves both arrays as they were.
		PosData loaded = board(3, new int[] { 4, 5, 6 }, new int[] { 1, 0, 1 });
		loaded.loadPos();
		assertArrayEquals(new int[] { 4, 5, 6 }, loaded.puzzlePos);
		assertArrayEquals(new int[] { 1, 0, 1 }, loaded.puzzleDir);
	}
}
