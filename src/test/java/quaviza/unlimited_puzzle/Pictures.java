package quaviza.unlimited_puzzle;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Pictures as a camera, a gallery or the server hands them over. */
public class Pictures
{
	/** A fW x fH picture of fColour with a band of fBandColour from x fBandLeft to fBandRight. */
	static Bitmap banded(int fW, int fH, int fColour, int fBandColour, int fBandLeft, int fBandRight)
	{
		Bitmap tBitmap = Bitmap.createBitmap(fW, fH, Bitmap.Config.ARGB_8888);
		Canvas tCanvas = new Canvas(tBitmap);
		tCanvas.drawColor(fColour);
		Paint tPaint = new Paint();
		tPaint.setColor(fBandColour);
		tCanvas.drawRect(fBandLeft, 0, fBandRight, fH, tPaint);
		return tBitmap;
	}

	static byte[] jpeg(Bitmap fBitmap) throws IOException
	{
		ByteArrayOutputStream tOut = new ByteArrayOutputStream();
		fBitmap.compress(Bitmap.CompressFormat.JPEG, 95, tOut);
		return tOut.toByteArray();
	}

	static String save(String fPath, Bitmap fBitmap) throws IOException
	{
		FileOutputStream tOut = new FileOutputStream(fPath);
		tOut.write(jpeg(fBitmap));
		tOut.close();
		return fPath;
	}

	/** JPEG keeps colours only near their value. */
	static void assertColour(int fExpected, int fActual)
	{
		assertEquals(Color.red(fExpected), Color.red(fActual), 12);
		assertEquals(Color.green(fExpected), Color.green(fActual), 12);
		assertEquals(Color.blue(fExpected), Color.blue(fActual), 12);
	}
}
