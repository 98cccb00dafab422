/*
 * Robolectric tests of the tutorial, which advances one page per touch down, and of the level
 * picker it can lead to. Page bitmaps are checked by pixel (0,0) against PAGE_COLOURS, and the
 * picker's started intents are checked by their extras.
 */
package nl.cynorex.games.blockem3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TutorialAndPlayTest {

	/**
	 * Expected pixel (0,0) of tutorial pages 0 to 7, indexed by page.
	 */
	private static final int[] PAGE_COLOURS = { 0xffe53935, 0xfffb8c00, 0xfffdd835, 0xff43a047, 0xff00acc1,
			0xff1e88e5, 0xff5e35b1, 0xffd81b60 };

	/**
	 * Kept so a test can drive the tutorial's lifecycle after setup.
	 */
	private ActivityController<ActivityTutorial> controller;

	private ActivityTutorial tutorial(String gotoplay) {
		Intent i = new Intent().putExtra("gotoplay", gotoplay);
		controller = Robolectric.buildActivity(ActivityTutorial.class, i).setup();
		return controller.get();
	}

	private static void tap(ActivityTutorial t) {
		t.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void eachTapShowsTheNextPageAndTheLastStartsThePicker() {
		ActivityTutorial t = tutorial("yes");
		ImageView page = (ImageView) t.findViewById(R.id.tutorialSwitcher);
		assertEquals(R.drawable.tutorial, shadowOf(page.getDrawable()).getCreatedFromResId());
		for (int i = 1; i < 8; i++) {
			tap(t);
			// Stopping and restarting on page 3 checks that the shown bitmap is still usable
			// afterwards.
			if (i == 3) controller.pause().stop().restart().start().resume();
			assertFalse(((BitmapDrawable) page.getDrawable()).getBitmap().isRecycled());
			assertEquals(PAGE_COLOURS[i], ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(0, 0));
		}
		assertFalse(t.isFinishing());
		// The eighth tap, after seven page changes, ends the tutorial. With gotoplay 'yes' it
		// opens the level picker.
		tap(t);
		assertTrue(t.isFinishing());
		assertEquals(ActivityPlay.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tutorialFromTheMenuButtonStartsNothingAtTheEnd() {
		ActivityTutorial t = tutorial(null);
		// Eight taps finish the tutorial; without gotoplay, nothing is started.
		for (int i = 0; i < 8; i++) tap(t);
		assertTrue(t.isFinishing());
		assertNull(shadowOf(t).getNextStartedActivity());
	}

	/**
	 * Sets up a fresh picker, clicks one button, checks whether the picker finished and returns
	 * the intent it started, or null.
	 */
	private static Intent pick(int button, boolean finishes) {
		ActivityPlay play = Robolectric.setupActivity(ActivityPlay.class);
		play.findViewById(button).performClick();
		assertEquals(finishes, play.isFinishing());
		return shadowOf(play).getNextStartedActivity();
	}

	@Test
	public void easyAndMediumStartTheGameWithTheirLevel() {
		Intent easy = pick(R.id.Easy, true);
		assertEquals(ActivityGameGL.class.getName(), easy.getComponent().getClassName());
		assertEquals(0, easy.getIntExtra("level", -1));
		// Easy is level 0 with dimensions 4, 4, 10; medium is level 1 with dimensions 5, 5, 9.
		assertArrayEquals(new int[] { 4, 4, 10 }, easy.getIntArrayExtra("dimensions"));
		assertFalse(easy.getBooleanExtra("paid_version", true));

		Intent medium = pick(R.id.Medium, true);
		assertEquals(1, medium.getIntExtra("level", -1));
		assertArrayEquals(new int[] { 5, 5, 9 }, medium.getIntArrayExtra("dimensions"));
	}

	@Test
	public void freeVersionDisablesHardAndImpossible() {
		ActivityPlay play = Robolectric.setupActivity(ActivityPlay.class);
		assertEquals(R.drawable.menu_hard_disabled,
				shadowOf(play.findViewById(R.id.Hard).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.menu_impossible_disabled,
				shadowOf(play.findViewById(R.id.Impossible).getBackground()).getCreatedFromResId());
		// Locked levels start nothing and leave the picker open.
		assertNull(pick(R.id.Hard, false));
		assertNull(pick(R.id.Impossible, false));
	}
}
