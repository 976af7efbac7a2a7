package quaviza.unlimited_puzzle;

import android.graphics.Bitmap;

/**
 * Only declares shared bitmap fields. Nothing here loads or recycles them.
 */
public class BMPManager
{
	public Bitmap menuBackGround;// main menu background
	public Bitmap menuButton1;
	public Bitmap menuButton2;

	Bitmap puzzleBG;// playing puzzle background
	Bitmap puzzleMainBmp;
	Bitmap title;
	Bitmap commandButton;
	Bitmap noImageBitmap;
	Bitmap getBmp;
	Bitmap dropBmp;
	Bitmap rotateBMP;
	Bitmap[] puzzlePBmp;
	Bitmap[] puzzlePBmpR180;
	Bitmap[] viewBitmap;// puzzle bitmap in total
	Bitmap[] viewSmallBitmap;// puzzle small bitmap for puzzle scene

}
