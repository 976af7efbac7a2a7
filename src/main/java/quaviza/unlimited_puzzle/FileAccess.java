package quaviza.unlimited_puzzle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers shared by the activities.
 */
public class FileAccess
{
	// copy the file fSrcName to fDstName, replacing what fDstName held
	public static void Copy(String fSrcName, String fDstName) throws IOException
	{
		FileInputStream tIn = new FileInputStream(fSrcName);
		FileOutputStream tOut = new FileOutputStream(fDstName);
		byte[] tBuffer = new byte[1024];
		int tLen;
		try
		{
			while ((tLen = tIn.read(tBuffer)) != -1)
			{
				tOut.write(tBuffer, 0, tLen);
			}
		} finally
		{
			tIn.close();
			tOut.close();
		}
	}
}
