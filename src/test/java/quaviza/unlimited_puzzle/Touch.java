package quaviza.unlimited_puzzle;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/** Touches as a finger gives them, and the main looper run after them. */
public class Touch
{
	static void event(View fView, int fAction, Rect fRect)
	{
		fView.dispatchTouchEvent(MotionEvent.obtain(0, 0, fAction, fRect.exactCenterX(), fRect.exactCenterY(), 0));
		idle();
	}

	static void tap(View fView, Rect fRect)
	{
		event(fView, MotionEvent.ACTION_DOWN, fRect);
		event(fView, MotionEvent.ACTION_UP, fRect);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
