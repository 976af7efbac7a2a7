package quaviza.unlimited_puzzle;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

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

	/** Runs the main looper until fDone holds, while a worker thread does its part; at most 10 s. */
	static void await(BooleanSupplier fDone) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !fDone.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			idle();
		}
	}
}
