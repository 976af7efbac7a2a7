package quaviza.unlimited_puzzle;

import java.io.File;

/**
 * The app's phone folders are this machine's own paths under Robolectric: each test starts from
 * them empty, like a fresh install.
 */
public class DeviceFolders
{
	static final String DATA = "/data/data/quaviza.unlimited_puzzle/";
	static final String SD = "/sdcard/quaviza.unlimited_puzzle/";

	static void reset()
	{
		clear(new File(DATA));
		clear(new File(SD));
		new File(DATA).mkdirs();
		new File("/sdcard").mkdirs();
	}

	private static void clear(File fDir)
	{
		File[] tFiles = fDir.listFiles();
		if (tFiles != null)
		{
			for (File tFile : tFiles)
			{
				clear(tFile);
				tFile.delete();
			}
		}
		fDir.delete();
	}
}
