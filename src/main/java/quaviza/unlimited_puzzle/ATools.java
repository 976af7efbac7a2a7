package quaviza.unlimited_puzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/*
 * This file define all kinds of Tools functions.
 */
public class ATools
{
	// debug functions
	public void print()
	{
		// Element 0 of a fresh Throwable's stack trace is this method's own frame, so the log line
		// under tag "eager" shows where print itself sits.
		Log.d("eager", new Throwable().getStackTrace()[0].toString());
	}

	// set bitmap size
	public Bitmap resizeBMP(Bitmap fBitmap, int fWight, int fHeight)
	{
		// The source rect covers the whole bitmap, so the entire image is stretched to fWight x
		// fHeight without keeping its aspect ratio; 800x600 into 400x400 squashes it horizontally.
		Rect tRectSrc = new Rect(0, 0, fBitmap.getWidth(), fBitmap.getHeight());
		Rect tRectDst = new Rect(0, 0, fWight, fHeight);
		Bitmap tSmallBmp = Bitmap.createBitmap(fWight, fHeight, Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(tSmallBmp);
		tempCanvas.drawBitmap(fBitmap, tRectSrc, tRectDst, null);
		return tSmallBmp;
	}

	// get drawText x position,to make string centred horizontally
	// String fStr is the drawText string. Rect fButtonRect is where draw you String,in game it's the rectangle of button
	// Paint fPaint is the paint
	// x= (rect.right - rect.left - measureText(text))/2;
	public int getButtonTextX(String fStr, Paint fPaint, Rect fButtonRect)
	{
		int tButtonWidth = fButtonRect.right - fButtonRect.left;
		float tMeasureWidth = fPaint.measureText(fStr, 0, fStr.length());
		// Example: left 100, width 200, text 80 wide gives 100 + 60 = 160. Text wider than the
		// button starts left of rect.left.
		return (int) (fButtonRect.left + (tButtonWidth - tMeasureWidth) / 2);
	}

	// get drawText y position,to make string centred vertically
	// Rect fButtonRect is where draw you String,in game it's the rectangle of button
	// Paint fPaint is the paint
	// y= rect.bottom - (rect.height() - (paint.descent() - paint.ascent()))/2 - rect.height()/12;
	public int getButtonTextY(Paint fPaint, Rect fButtonRect)
	{
		int tButtonHeight = fButtonRect.height();
		int tDescent = (int) fPaint.descent();
		int tAscent = (int) fPaint.ascent();
		// ascent is negative, so descent - ascent is the full text height. Example: height 60,
		// ascent -15, descent 5 gives text 20, tValue 40, y = bottom - 20 - 5.
		int tValue = (int) (tButtonHeight - (fPaint.descent() - fPaint.ascent()));
		int tRetY;
		// Text as tall as the rect or taller puts the baseline on the bottom edge.
		if (tValue <= 0)
			tRetY = fButtonRect.bottom;
		else
			tRetY = fButtonRect.bottom - tValue / 2 - fButtonRect.height() / 12;
		return tRetY;
	}

	// Drow Text with shadow,make it looks nice
	// Canvas fCanvas is the canvas for this drawText
	// String fText is the drawText string
	// int fX,int fY is the beginning position of this Text
	// Paint fCenterPaing is the paint for the main Text
	// Paint fShadowPaint is the paint for the shadow of Text
	// int fShadowLevel is how deep you want the shadow.Level 1 is showed good
	public void dwawTextWithShadow(Canvas fCanvas, String fText, int fX, int fY, Paint fCenterPaing, Paint fShadowPaint,
			int fShadowLevel)
	{
		// Each level adds four copies offset i pixels diagonally. A level of 0 or less draws no
		// shadow.
		for (int i = 1; i <= fShadowLevel; i++)
		{
			fCanvas.drawText(fText, fX - i, fY - i, fShadowPaint);
			fCanvas.drawText(fText, fX + i, fY - i, fShadowPaint);
			fCanvas.drawText(fText, fX - i, fY + i, fShadowPaint);
			fCanvas.drawText(fText, fX + i, fY + i, fShadowPaint);
		}
		// Drawn last so the main text covers the shadows.
		fCanvas.drawText(fText, fX, fY, fCenterPaing);
	}

	// find the best textSize for fStr, fit to the widht & height of fRect.
	// returns the largest TextSize (up to 255) whose width and height fit
	// double ratio scales the rect before fitting
	public int findFitTextSize(String fStr, Rect fRect, double ratio)
	{
		// Kept only if every size up to 255 fits the width.
		int tFontSize = 255;
		// Example: a 200 px wide rect with ratio 0.8 is fitted as 160 px.
		int tRectWidth = (int) ((fRect.right - fRect.left) * ratio);
		int tRectHeight = (int) ((fRect.bottom - fRect.top) * ratio);

		Paint tPaint = new Paint();
		int i;
		// The width pass stops at the first size that overflows and keeps the one below it, so a
		// string too wide even at 12 gives 11.
		for (i = 12; i < 256; i++)
		{
			tPaint.setTextSize(i);
			float tMeasureWidth = tPaint.measureText(fStr, 0, fStr.length());
			if (tRectWidth < tMeasureWidth)
			{
				tFontSize = i - 1;
				break;
			}
		}

		// The height pass shrinks until the line height is below tRectHeight, but never goes under
		// 12. If the width pass gave 11 it does not run.
		for (i = tFontSize; i > 12; i--)
		{
			tPaint.setTextSize(i);
			if (tPaint.descent() - tPaint.ascent() < tRectHeight)
				break;
			tFontSize = i - 1;
		}
		return tFontSize;
	}

	// find Suitable rect to fit & scalar source range
	// fFitType is the type of action to fit
	// 0 = fit to range's width then height
	// 1 = fit to range's height then width
	public Rect findRect4ScalarRate(int fWidth, int fHeight, Rect fRange, int fFitType)
	{
		int tRight;
		int tBottom;
		Rect tFitRect;
		// Type 0 scales so the width fills the range and falls back to the height scale if the
		// result overflows. Example: 400x200 into a 200x200 range gives rate 0.5 and 200x100.
		if (fFitType == 0)
		{
			float tRate = (float) (fRange.right - fRange.left) / fWidth;
			tRight = (int) (fRange.left + fWidth * tRate);
			tBottom = (int) (fRange.top + fHeight * tRate);
			// The result is anchored at the range's top-left corner, not centred.
			tFitRect = new Rect(fRange.left, fRange.top, tRight, tBottom);
			if (!fRange.contains(tFitRect))
			{
				tRate = (float) (fRange.bottom - fRange.top) / fHeight;
				tRight = (int) (fRange.left + fWidth * tRate);
				tBottom = (int) (fRange.top + fHeight * tRate);
				tFitRect = new Rect(fRange.left, fRange.top, tRight, tBottom);
			}
		}
		else
		{
			// Type 1 tries the height first. With the same 400x200 example, rate 1 gives 400x200,
			// which overflows, so the width rate 0.5 is used.
			float tRate = (float) (fRange.bottom - fRange.top) / fHeight;
			tRight = (int) (fRange.left + fWidth * tRate);
			tBottom = (int) (fRange.top + fHeight * tRate);
			tFitRect = new Rect(fRange.left, fRange.top, tRight, tBottom);
			if (!fRange.contains(tFitRect))
			{
				tRate = (float) (fRange.right - fRange.left) / fWidth;
				tRight = (int) (fRange.left + fWidth * tRate);
				tBottom = (int) (fRange.top + fHeight * tRate);
				tFitRect = new Rect(fRange.left, fRange.top, tRight, tBottom);
			}
		}
		return tFitRect;
	}

	/*
	 * get a Random number between [0,fLimit)
	 */
	public int getRandomNum(int fLimit)
	{
		Random rnd = new Random();
		// nextInt throws IllegalArgumentException when fLimit is 0 or negative.
		return rnd.nextInt(fLimit);
	}

	/*
	 * run fWork on a thread of its own and wait for its result, since Android allows no network
	 * access on the UI thread. An exception of fWork comes back wrapped in an ExecutionException.
	 */
	public <T> T waitForWorker(Callable<T> fWork) throws Exception
	{
		FutureTask<T> tTask = new FutureTask<T>(fWork);
		new Thread(tTask).start();
		return tTask.get();
	}

}
