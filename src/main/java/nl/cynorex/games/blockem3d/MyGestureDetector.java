/*
 * Turns flings and double taps into actions on the current block through the game activity.
 * onFling checks the activity's pause flag and control mode: mode 3 maps swipes to rotations, mode
 * 2 to moves, and other modes are ignored. A double tap drops the block and vibrates when a
 * vibrator is set.
 */
package nl.cynorex.games.blockem3d;

import android.view.GestureDetector;
import android.view.MotionEvent;

class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
{

	/**
	 * Minimum travel in pixels and minimum speed in pixels per second for a fling to count.
	 */
	private static final int SWIPE_MIN_DISTANCE = 70;
	private static final int SWIPE_THRESHOLD_VELOCITY = 30;
	private ActivityGameGL act;

	public MyGestureDetector(ActivityGameGL act)
	{
		this.act = act;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		boolean result = false;

		final int control = act.control;
		if (!act.pause && (control == 3 || control == 2))
		{
			// Horizontal tests run first, so a diagonal fling passing both counts as horizontal; x
			// going from 300 to 200 at -500 px/s is a left swipe.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				if (control == 3)
					act.gt.rotateYCurrentBlock(true);
				else if (control == 2)
					act.gt.moveCurrentBlockLeft();
			}
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				if (control == 3)
					act.gt.rotateYCurrentBlock(false);
				else if (control == 2)
					act.gt.moveCurrentBlockRight();
			}
			else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
			{
				if (control == 3)
					act.gt.rotateXCurrentBlock(true);
				else if (control == 2)
					act.gt.moveCurrentBlockUp();
			}
			else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
			{
				if (control == 3)
					act.gt.rotateXCurrentBlock(false);
				else if (control == 2)
					act.gt.moveCurrentBlockDown();
			}
			// True in modes 2 and 3 even when no direction passed, so short flings are consumed
			// too.
			result = true;
		}
		return result;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		if (!act.pause)
		{
			act.gt.dropCurrentBlock();
			if (act.vibo != null)
				act.vibo.vibrate(100);
		}
		// True even while paused, so the tap is always consumed.
		return true;
	}
}
