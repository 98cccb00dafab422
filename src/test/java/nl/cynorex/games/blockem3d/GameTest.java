/*
 * Provides the helpers that GameRulesTest shares and plays one easy game from start to game over.
 * start writes the key bindings and turns the accelerometer off. pastTheWaitingScreens then builds
 * the activity and steps the main looper's clock through its timed screens, and start waits for
 * textures and input. Tests then send commands through key, using an index into KEYS, and read the
 * on-screen digits through digit. settle gives the game thread time to act before the main looper
 * runs what it posted.
 */
package nl.cynorex.games.blockem3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Plays the game as the level picker's Easy button starts it, on the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameTest {

	/**
	 * Index i is command i and is stored as keys_Codekey i, so key(game, 4) presses space.
	 */
	static final int[] KEYS = { KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
			KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_W,
			KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_Y };

	static Intent easy() {
		return new Intent(RuntimeEnvironment.getApplication(), ActivityGameGL.class).putExtra("paid_version", false)
				.putExtra("level", 0).putExtra("dimensions", new int[] { 4, 4, 10 });
	}

	/** Sets up keys and no accelerometer, starts the game and waits until it takes input. */
	static ActivityGameGL start(Intent intent) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Written before the activity starts, so the game reads these bindings when it loads its
		// settings.
		for (int i = 0; i < KEYS.length; i++) e.putInt("keys_Codekey" + i, KEYS[i]);
		e.putBoolean("performance_acc", false).commit();
		ActivityGameGL game = pastTheWaitingScreens(intent).get();
		Wait.until(() -> game.getRenderer().doneLoadingTextures && game.findViewById(101).hasOnClickListeners());
		return game;
	}

	/** Starts the free version's game and lets its two waiting screens pass. */
	static ActivityController<ActivityGameGL> pastTheWaitingScreens(Intent intent) {
		ActivityController<ActivityGameGL> controller = Robolectric.buildActivity(ActivityGameGL.class, intent).setup();
		ActivityGameGL game = controller.get();
		// Keys pressed before the settings are loaded pass through.
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Waits until the main looper's next task lies more than 4 seconds ahead, which is the
		// 5-second task posted at start; posted is then the moment it was queued.
		Wait.until(() -> looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 4000);
		long posted = looper.getNextScheduledTaskTime().toMillis() - 5000;
		// The second screenshot must appear at exactly 5000 ms and not one millisecond earlier,
		// still be up at 9999 ms and be gone by 10750 ms.
		idleUntil(posted + 4999);
		assertNull(game.findViewById(R.id.screenshot2));
		idleUntil(posted + 5000);
		assertNotNull(game.findViewById(R.id.screenshot2));
		idleUntil(posted + 9999);
		assertNotNull(game.findViewById(R.id.screenshot2));
		idleUntil(posted + 10750);
		assertNull(game.findViewById(R.id.screenshot2));
		return controller;
	}

	private static void idleUntil(long uptime) {
		// Advances the main looper's clock to the given uptime, running every task that falls due
		// on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
	}

	static void key(ActivityGameGL game, int command) {
		assertTrue(game.onKeyDown(KEYS[command], new KeyEvent(KeyEvent.ACTION_DOWN, KEYS[command])));
	}

	/** Lays settled cubes over layer z, leaving the cells under the falling block open. */
	static void fillLayerUnderBlock(ActivityGameGL game, int z) {
		GameThread gt = game.gt;
		synchronized (GameRulesTest.get(gt, "boardLock")) {
			// Sized for the 4 by 4 easy board only.
			boolean[][] open = new boolean[4][4];
			// The columns under the falling block stay open, so dropping it completes the layer.
			for (Cube c : gt.getCurrentBlock().getCubes()) open[c.getCoords()[0]][c.getCoords()[1]] = true;
			for (int x = 0; x < 4; x++) {
				for (int y = 0; y < 4; y++) {
					if (!open[x][y]) settled(gt, x, y, z);
				}
			}
		}
	}

	static Cube settled(GameThread gt, int x, int y, int z) {
		Cube c = new Cube(gt, gt.getGrid(), gt.getVirtualBoard(), x, y, z);
		// Marked as not part of a block, so the game counts it as settled.
		c.setPartOfBlock(false);
		return c;
	}

	/**
	 * A child of -1 reads the view itself; each digit is shown as the drawable's level.
	 */
	static int digit(ActivityGameGL game, int viewId, int child) {
		android.view.View v = game.findViewById(viewId);
		if (child >= 0) v = ((android.view.ViewGroup) v).getChildAt(child);
		return ((android.widget.ImageView) v).getDrawable().getLevel();
	}

	static void settle() {
		try {
			// 150 ms lets the game thread act on a command before the main looper runs what it
			// posted.
			Thread.sleep(150);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void easyGameIsPlayedToGameOver() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 10; i++) prefs.edit().putInt("highscores_easy_" + i, 100 - i * 10).commit();
		ActivityGameGL game = start(easy());
		// Nine score digits of 43:72 fill the score row.
		android.view.ViewGroup.LayoutParams row = game.findViewById(103).getLayoutParams();
		// With nine digits across the row, each digit's height to width must be 72 to 43, within
		// 0.05.
		assertEquals(72f / 43, row.height / (row.width / 9f), 0.05);
		fillLayerUnderBlock(game, 9);
		key(game, 4);
		// The cleared layer scores 160 on a fresh easy game, shown as 1, 6, 0 in the last three of
		// the nine digits.
		Wait.until(() -> digit(game, 103, 6) == 1 && digit(game, 103, 7) == 6 && digit(game, 103, 8) == 0);
		for (Cube c : game.gt.getVirtualBoard()) {
			// The clear removed every settled cube, so only the falling block's cubes remain.
			if (c != null) assertTrue(c.getPartOfBlock());
		}
		// Dropping again and again stacks blocks until the game ends and shows its dialog.
		while (ShadowAlertDialog.getLatestAlertDialog() == null) {
			key(game, 4);
			settle();
		}
		AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(over.isShowing());
		assertEquals("Score: 160\nNew personal best!", shadowOf(over).getMessage().toString());
		// 160 beats the stored best of 100, takes first place and pushes 10 out.
		int[] top = { 160, 100, 90, 80, 70, 60, 50, 40, 30, 20 };
		for (int i = 0; i < 10; i++) assertEquals(top[i], prefs.getInt("highscores_easy_" + i, -1));

		over.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent submit = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(ActivitySubmit.class.getName(), submit.getComponent().getClassName());
		assertEquals(160, submit.getIntExtra(ActivitySubmit.POINTS, 0));
		// The difficulty is passed as a char array rather than a String.
		assertEquals("EASY", new String(submit.getCharArrayExtra(ActivitySubmit.DIFFICULTY)));

		// Returning from the submit screen keeps the game-over dialog up for the next choice.
		game.onActivityResult(ActivityGameGL.ACTIVITYSUBMIT_IDENTIFIER, 0, null);
		assertTrue(over.isShowing());
		over.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent replay = shadowOf(game).getNextStartedActivity();
		// Neutral starts a new game at the same level and finishes this one.
		assertEquals(ActivityGameGL.class.getName(), replay.getComponent().getClassName());
		assertEquals(0, replay.getIntExtra("level", -1));
		assertTrue(game.isFinishing());
	}
}
