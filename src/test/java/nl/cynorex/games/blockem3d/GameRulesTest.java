/*
 * Checks the game's rules through Robolectric. Some tests use a running ActivityGameGL, started by
 * GameTest.start and driven by keys, touches and clicks; others build GameThread, OpenGLRenderer,
 * GridFixedPoint and TextureFactory directly. The reflective get and set read and plant private
 * fields such as points, timeStarted or the renderer's offsets, so a test can reach a state
 * without playing to it. Board edits made while the game thread runs are wrapped in its boardLock,
 * so the thread never sees a half-built board. All tests share the default SharedPreferences
 * through prefs, and some tests seed it before the game starts.
 */
package nl.cynorex.games.blockem3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the game rests on, checked on the running game and on its parts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameRulesTest {

	/**
	 * These are the same preferences the game reads, so values written here before start take
	 * effect in the game.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	static Object get(Object o, String name) {
		try {
			// getDeclaredField searches only the runtime class itself, so a field declared in a
			// superclass is not found; any reflection failure becomes an AssertionError that fails
			// the test.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Replaces the falling block with one of the given type on a board holding only the given cubes. */
	private static BlockOutBlock give(ActivityGameGL game, int type, int[]... settled) {
		GameThread gt = game.gt;
		// The lock is held for the whole swap, so the game thread cannot move or settle the old
		// block while the board is cleared and refilled.
		synchronized (get(gt, "boardLock")) {
			gt.clearBoard();
			for (int[] c : settled) GameTest.settled(gt, c[0], c[1], c[2]);
			// The block is made with id 99 from BLOCKS[type] and set as both the thread's current
			// block and the renderer's, so moves and drawing use the same object.
			BlockOutBlock b = new BlockOutBlock(99, BlockOutBlock.BLOCKS[type], gt.getVirtualBoard(), gt.getGrid(), gt);
			set(gt, "currentBlock", b);
			game.getRenderer().setCurrentBlock(b);
			return b;
		}
	}

	private static String cells(Cube[] cubes) {
		List<String> s = new ArrayList<>();
		for (Cube c : cubes) s.add(java.util.Arrays.toString(c.getCoords()));
		// Sorting makes the text independent of cube order; coordinates are single digits on these
		// boards, so string order is enough.
		java.util.Collections.sort(s);
		return s.toString();
	}

	private static Cube at(GameThread gt, int x, int y, int z) {
		int[] d = gt.getGridDimensions();
		// Maps a cell to its slot in the flat virtual board using the board's first two
		// dimensions; an empty cell reads as null.
		return gt.getVirtualBoard()[GameThread.getVirtualBoardCoords(x, y, z, d[0], d[1])];
	}

	@Test
	public void aFullLayerClearsShiftsTheLayersAboveAndCanLevelUp() {
		ActivityGameGL game = GameTest.start(GameTest.easy());
		GameThread gt = game.gt;
		set(gt, "linesRemovedThisGame", 7);
		Cube above;
		synchronized (get(gt, "boardLock")) {
			// Key 4 is space in GameTest.KEYS, which drops the block; layer 9 is full except under
			// the falling block, so the drop completes it.
			GameTest.fillLayerUnderBlock(game, 9);
			above = GameTest.settled(gt, 0, 0, 8);
		}
		GameTest.key(game, 4);
		Wait.until(() -> GameTest.digit(game, 103, 6) == 2);
		assertEquals(2, GameTest.digit(game, 103, 7));
		assertEquals(6, GameTest.digit(game, 103, 8));
		// The cube placed at z 8 moves to z 9 once layer 9 is gone, so a lower z is higher on the
		// board and the layers above the cleared one shift down by one.
		assertArrayEquals(new int[] { 0, 0, 9 }, above.getCoords());
		assertNull(at(gt, 0, 0, 8));
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 4; y++) {
				// Apart from the shifted cube at (0,0,9), the cleared layer is now empty.
				if (x + y > 0) assertNull(at(gt, x, y, 9));
			}
		}
		assertEquals(2500L, get(gt, "sleepTime"));

		// A clear that would pass the largest int leaves the score there.
		set(gt, "points", Integer.MAX_VALUE - 10);
		GameTest.fillLayerUnderBlock(game, 9);
		GameTest.key(game, 4);
		Wait.until(() -> (int) get(gt, "points") != Integer.MAX_VALUE - 10);
		assertEquals(Integer.MAX_VALUE, get(gt, "points"));
	}

	@Test
	public void pointsGrowWithLinesAndTheCappedChainBonus() {
		// calculatePoints keeps chain state between calls, so the same argument gives different
		// results and the order of these assertions matters; once the chain has grown, one line
		// stops at 800.
		GameThread gt = new GameThread(null, 4, 4, 10, 0, false);
		assertEquals(80, gt.calculatePoints(1));
		assertEquals(544, gt.calculatePoints(2));
		assertEquals(326, gt.calculatePoints(1));
		assertEquals(554, gt.calculatePoints(1));
		assertEquals(800, gt.calculatePoints(1));
		assertEquals(800, gt.calculatePoints(1));
		GameThread medium = new GameThread(null, 5, 5, 9, 1, false);
		// On a fresh 5 by 5 medium thread, one line scores 25 × 15 = 375.
		assertEquals(25 * 15, medium.calculatePoints(1));
	}

	@Test
	public void chainBonusTextIsCutToTwoDigitsDotOne() {
		ActivityGameGL game = GameTest.start(GameTest.easy());
		Handler h = game.getHandler();
		// Each case is value, tens, units and first decimal. 12.75 shows 1, 2, 7 because the
		// decimal is cut, not rounded, and 123.4 shows 2, 3, 4 because the hundreds are dropped.
		Object[][] cases = { { 12.75, 1, 2, 7 }, { 2.5, 0, 2, 5 }, { 3, 0, 3, 0 }, { 123.4, 2, 3, 4 } };
		for (Object[] c : cases) {
			assertTrue(game.handleMessage(Message.obtain(h, ActivityGameGL.MESSAGE_CHAINBONUS, c[0])));
			assertEquals(c[1], GameTest.digit(game, 106, -1));
			assertEquals(c[2], GameTest.digit(game, 107, -1));
			assertEquals(c[3], GameTest.digit(game, 108, -1));
		}
	}

	@Test
	public void theChainBonusShoutShowsTensUnitsAndFirstDecimal() {
		ActivityGameGL game = GameTest.start(GameTest.easy());
		List<Object> uploads = new ArrayList<>();
		GL10 standIn = standin.GLStandIn.create();
		// The proxy forwards every call and records the pixel buffer of each glTexSubImage2D, its
		// ninth argument, so the drawn digits can be recovered afterwards.
		GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), standIn.getClass().getInterfaces(), (p, m, a) -> {
			if (m.getName().equals("glTexSubImage2D")) uploads.add(a[8]);
			return m.invoke(standIn, a);
		});
		Object[][] cases = { { 12.5, "[1, 2, 5]" }, { 3.75, "[0, 3, 7]" } };
		for (Object[] c : cases) {
			// A new renderer for each case keeps one message's textures from carrying over into
			// the next.
			OpenGLRenderer r = new OpenGLRenderer(game, game.gt.getVirtualBoard(), game.gt.getGrid(), 480);
			r.onSurfaceCreated(gl, null);
			r.onSurfaceChanged(gl, 800, 480);
			Object[] green = (Object[]) get(get(r, "textureFactory"), "pixelBufferDigitGreen");
			uploads.clear();
			r.showMessage(0, 0, 0, false, (double) c[0], -1, false, false);
			r.onDrawFrame(gl);
			List<Integer> digits = new ArrayList<>();
			for (Object data : uploads) {
				for (int d = 0; d < 10; d++) {
					// Uploads are matched to digits by identity with the green digit buffers' data
					// objects, so only those digits are counted; 3.75 gives 0, 3, 7.
					if (green[d] != null && get(green[d], "data") == data) digits.add(d);
				}
			}
			assertEquals(c[1], digits.toString());
		}
	}

	private static int clipOf(View v) {
		// Returns the resource id that the ClipDrawable's inner drawable was created from, which
		// tells which button image is showing.
		return shadowOf(((android.graphics.drawable.ClipDrawable) v.getBackground()).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theLineDestroyerChargesAndClearsTheTopSettledLayer() {
		ActivityGameGL game = GameTest.start(GameTest.easy());
		GameThread gt = game.gt;
		View button = game.findViewById(111);
		assertEquals(R.drawable.line_destroyer_gray_empty, clipOf(button));
		// A charge of 3 still shows 0 ready; the next 1 makes it one, and the button turns full.
		gt.chargingLineDestroyer(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, GameTest.digit(game, 112, -1));
		gt.chargingLineDestroyer(1);
		Wait.until(() -> GameTest.digit(game, 112, -1) == 1);
		assertEquals(R.drawable.line_destroyer_full, clipOf(button));
		// Two cubes lie in layer 8 and one in layer 9. The lower z is the top settled layer, so
		// only layer 8 should be cleared.
		synchronized (get(gt, "boardLock")) {
			GameTest.settled(gt, 0, 0, 8);
			GameTest.settled(gt, 3, 3, 8);
			GameTest.settled(gt, 1, 1, 9);
		}
		button.performClick();
		Wait.until(() -> GameTest.digit(game, 112, -1) == 0);
		assertNull(at(gt, 0, 0, 8));
		assertNull(at(gt, 3, 3, 8));
		assertNotNull(at(gt, 1, 1, 9));
		assertEquals(R.drawable.line_destroyer_gray_full, clipOf(button));
		// With no charge left, a second click changes nothing and the cube in layer 9 stays.
		button.performClick();
		assertNotNull(at(gt, 1, 1, 9));
	}

	@Test
	public void wallsAndCubesStopMovesAndRotationsFallBackAndTheGhostMarksTheLanding() {
		ActivityGameGL game = GameTest.start(GameTest.easy());
		GameThread gt = game.gt;
		// Type 2 is a three-cube line. The settled cube at (1,3,1) blocks moves and turns towards
		// y 3, and the one at (2,2,8) is what the ghost lands on.
		BlockOutBlock line = give(game, 2, new int[] { 1, 3, 1 }, new int[] { 2, 2, 8 });
		assertEquals("[[1, 2, 1], [2, 2, 1], [3, 2, 1]]", cells(line.getCubes()));
		// Key 1 moves right, but x 3 is already at the wall, so the block stays; the second left
		// press at x 0 likewise stays.
		GameTest.key(game, 1);
		assertEquals("[[1, 2, 1], [2, 2, 1], [3, 2, 1]]", cells(line.getCubes()));
		GameTest.key(game, 0);
		GameTest.key(game, 0);
		assertEquals("[[0, 2, 1], [1, 2, 1], [2, 2, 1]]", cells(line.getCubes()));
		// Key 2 moves towards a larger y, and (1,3,1) is taken, so the block stays.
		GameTest.key(game, 2);
		assertEquals("[[0, 2, 1], [1, 2, 1], [2, 2, 1]]", cells(line.getCubes()));
		game.findViewById(101).performClick();
		// A plain turn about the middle cube would need (1,3,1), so the turn is accepted one
		// column to the right, at x 2.
		assertEquals("[[2, 1, 1], [2, 2, 1], [2, 3, 1]]", cells(line.getCubes()));
		game.findViewById(1010).performClick();
		assertEquals("[[1, 2, 1], [2, 2, 1], [3, 2, 1]]", cells(line.getCubes()));
		GameTest.key(game, 7);
		assertEquals("[[2, 2, 0], [2, 2, 1], [2, 2, 2]]", cells(line.getCubes()));

		// After key 8 the block lies flat again, and its ghost is the same shape dropped to z 7,
		// just above the settled cube at (2,2,8).
		GameTest.key(game, 8);
		String ghost = cells((Cube[]) get(line, "ghostCubes"));
		assertEquals("[[1, 2, 7], [2, 2, 7], [3, 2, 7]]", ghost);
		int z = line.getCubes()[0].getCoords()[2];
		game.findViewById(102).performClick();
		// Button 102 lowers the block one step; the wait is needed because the move is applied on
		// the game thread.
		Wait.until(() -> line.getCubes()[0].getCoords()[2] == z + 1);
		GameTest.key(game, 4);
		Wait.until(() -> gt.getCurrentBlock() != line);
		// After the drop, the old block sits exactly where its ghost was drawn.
		assertEquals(ghost, cells(line.getCubes()));
	}

	private static void touch(View v, int action, float x, float y) {
		// This is a single-pointer event with down time and event time both 0; only the action and
		// position vary.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static int[] pos(BlockOutBlock b) {
		int[] c = b.getCubes()[0].getCoords();
		return new int[] { c[0], c[1] };
	}

	@Test
	public void keysTouchPadAndTrackballReachTheirMoves() {
		// Set before start so the pad uses the move layout from the first frame.
		prefs.edit().putString("controls_dpad", "1").commit();
		ActivityGameGL game = GameTest.start(GameTest.easy());
		BlockOutBlock cube = give(game, 0);
		assertArrayEquals(new int[] { 2, 2 }, pos(cube));
		GameTest.key(game, 0);
		GameTest.key(game, 2);
		// Key 0 lowers x and key 2 raises y, so (2,2) becomes (1,3).
		assertArrayEquals(new int[] { 1, 3 }, pos(cube));
		GameTest.key(game, 1);
		GameTest.key(game, 3);
		assertArrayEquals(new int[] { 2, 2 }, pos(cube));
		// A key with no assigned command is returned unhandled.
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X)));

		View controls = (View) game.findViewById(100).getParent();
		// The GL surface is the second child of the layout that holds the controls.
		View gls = ((ViewGroup) controls.getParent()).getChildAt(1);
		touch(gls, MotionEvent.ACTION_DOWN, 100, 100);
		// A 30-pixel drag moves nothing and a 90-pixel drag moves one cell. Dragging up raises y,
		// and lifting at x 30 moves two cells back to x 1.
		touch(gls, MotionEvent.ACTION_MOVE, 130, 100);
		assertArrayEquals(new int[] { 2, 2 }, pos(cube));
		touch(gls, MotionEvent.ACTION_MOVE, 190, 100);
		assertArrayEquals(new int[] { 3, 2 }, pos(cube));
		touch(gls, MotionEvent.ACTION_MOVE, 190, 20);
		assertArrayEquals(new int[] { 3, 3 }, pos(cube));
		touch(gls, MotionEvent.ACTION_UP, 30, 20);
		assertArrayEquals(new int[] { 1, 3 }, pos(cube));

		prefs.edit().putString("controls_screen", "1").commit();
		// Settings are reread on return from the settings screen. This switches the surface to the
		// mode where a touch position maps to a board cell, clamped at the walls: far bottom-right
		// gives (3,0) and far top-left gives (0,3).
		game.onActivityResult(ActivityGameGL.ACTIVITYSETTINGS_IDENTIFIER, 0, null);
		touch(gls, MotionEvent.ACTION_DOWN, 5000, 5000);
		assertArrayEquals(new int[] { 3, 0 }, pos(cube));
		touch(gls, MotionEvent.ACTION_MOVE, -5000, -5000);
		assertArrayEquals(new int[] { 0, 3 }, pos(cube));

		View pad = game.findViewById(100);
		float w = pad.getWidth(), h = pad.getHeight();
		assertTrue(w > 0);
		// A touch on the pad picks a direction from the side touched: right raises x, bottom
		// lowers y, left lowers x and top raises y.
		touch(pad, MotionEvent.ACTION_DOWN, w * 0.9f, h * 0.5f);
		assertArrayEquals(new int[] { 1, 3 }, pos(cube));
		touch(pad, MotionEvent.ACTION_DOWN, w * 0.5f, h * 0.9f);
		assertArrayEquals(new int[] { 1, 2 }, pos(cube));
		touch(pad, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f);
		assertArrayEquals(new int[] { 0, 2 }, pos(cube));
		touch(pad, MotionEvent.ACTION_DOWN, w * 0.5f, h * 0.1f);
		assertArrayEquals(new int[] { 0, 3 }, pos(cube));

		// Clearing lastRotate lets the next trackball event act. The second event straight after
		// is ignored, and after another reset a downward roll lowers y.
		game.lastRotate = 0;
		assertTrue(game.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0)));
		assertArrayEquals(new int[] { 1, 3 }, pos(cube));
		game.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 0, 0));
		assertArrayEquals(new int[] { 1, 3 }, pos(cube));
		game.lastRotate = 0;
		game.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 1, 0));
		assertArrayEquals(new int[] { 1, 2 }, pos(cube));
	}

	@Test
	public void gameOverKeepsTheLevelsTopTenInOrderAndBackToMenuFinishes() {
		for (int i = 0; i < 10; i++) prefs.edit().putInt("highscores_easy_" + i, 100 - i * 10).commit();
		ActivityGameGL game = GameTest.start(GameTest.easy());
		// The thread is paused first, and the loss is delivered directly through handleMessage
		// with a score of 55 in arg1.
		game.gt.threadPause();
		game.handleMessage(Message.obtain(game.getHandler(), ActivityGameGL.MESSAGE_LOSER, 55, 0));
		// 55 goes between 60 and 50, and the old tenth place, 10, drops out of the top ten.
		int[] top = { 100, 90, 80, 70, 60, 55, 50, 40, 30, 20 };
		for (int i = 0; i < 10; i++) assertEquals(top[i], prefs.getInt("highscores_easy_" + i, -1));
		AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Score: 55\nPersonal best: 100", shadowOf(over).getMessage().toString());
		// The submit button is hidden for this score, and the negative button returns to the menu
		// by finishing the activity.
		assertEquals(View.GONE, over.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		over.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	/** Presses a buy dialog's "Get the full version" and checks that the store opens. */
	private static void getTheFullVersion(ActivityGameGL game, AlertDialog buy) {
		buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button must start an activity whose data is the store search for the paid
		// package.
		assertEquals("market://search?q=pname:nl.cynorex.games.blockem3d.paid", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void theMenuPausesOpensSettingsAndGuardsStereo() {
		ActivityGameGL game = GameTest.start(GameTest.easy());
		RoboMenu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		game.onPrepareOptionsMenu(menu);
		// Opening the menu pauses the game and closing it resumes; stereo adjustment stays hidden
		// here.
		assertTrue(game.pause);
		assertFalse(menu.findItem(R.id.menu_stereoadjust).isVisible());
		game.onOptionsMenuClosed(menu);
		assertFalse(game.pause);

		game.onOptionsItemSelected(menu.findItem(R.id.menu_stereo));
		AlertDialog stereo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.stereo_notpaid), shadowOf(stereo).getMessage().toString());
		getTheFullVersion(game, stereo);
		// The free version answers the stereo item with a buy dialog. Going to the store opens no
		// further dialog and keeps the game thread running.
		assertSame(stereo, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(game.gt.isAlive());

		game.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
		Intent settings = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(ActivitySettings.class.getName(), settings.getComponent().getClassName());
		View pad = game.findViewById(100);
		assertEquals(R.drawable.dpad_rotate, shadowOf(pad.getBackground()).getCreatedFromResId());
		prefs.edit().putString("controls_dpad", "1").commit();
		// Returning from settings rereads the preferences, so the pad swaps to the move image
		// without restarting the game.
		game.onActivityResult(ActivityGameGL.ACTIVITYSETTINGS_IDENTIFIER, 0, null);
		assertEquals(R.drawable.dpad_move, shadowOf(pad.getBackground()).getCreatedFromResId());
	}

	@Test
	public void freeMediumEndsAfterThreeMinutesAndBackAsksToQuit() {
		// Level 1 on a 5 by 5 by 9 board in the free version has a play-time limit.
		Intent medium = GameTest.easy().putExtra("level", 1).putExtra("dimensions", new int[] { 5, 5, 9 });
		ActivityGameGL game = GameTest.start(medium);
		GameThread gt = game.gt;
		set(gt, "timeStarted", System.currentTimeMillis() - 179000);
		GameTest.key(game, 4);
		GameTest.settle();
		assertTrue(gt.isAlive());
		set(gt, "timeStarted", System.currentTimeMillis() - 181000);
		GameTest.key(game, 4);
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.playtimeover), shadowOf(over).getMessage().toString());
		Wait.until(() -> !gt.isAlive());
		getTheFullVersion(game, over);
		// After the store opens from the time-over dialog, the score dialog is the latest one
		// showing.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Score: "));

		// Back is consumed and asks for confirmation; only the positive answer finishes the
		// activity.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.confirmQuitMessage), shadowOf(quit).getMessage().toString());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void tiltSamplesAverageIgnoreSmallChangesAndCentreTakesThem() {
		ActivityGameGL game = GameTest.start(GameTest.easy());
		OpenGLRenderer r = game.getRenderer();
		game.accelerometer = true;
		set(r, "filled", 0);
		set(r, "xMatrixOffset", 0f);
		// The renderer is not calibrated until six samples have come in. The offset is then their
		// mean: (5 × 10 + 16) / 6 = 11.
		for (int i = 0; i < 5; i++) r.setMatrixTranslation(10, 0);
		assertFalse(r.isCalibrated());
		r.setMatrixTranslation(16, 0);
		assertTrue(r.isCalibrated());
		assertEquals(11f, (float) get(r, "xMatrixOffset"), 1e-4);
		// Each new sample replaces the oldest: (4 × 10 + 16 + 11.5) / 6 = 11.25, then (3 × 10 + 16
		// + 2 × 11.5) / 6 = 11.5.
		r.setMatrixTranslation(11.5f, 0);
		assertEquals(11.25f, (float) get(r, "xMatrixOffset"), 1e-4);
		r.setMatrixTranslation(11.5f, 0);
		assertEquals(11.5f, (float) get(r, "xMatrixOffset"), 1e-4);
		// The next mean, (2 × 10 + 16 + 2 × 11.5 + 11) / 6 ≈ 11.67, differs by only about 0.17, so
		// the offset is kept, while the earlier changes of 0.25 were taken.
		r.setMatrixTranslation(11f, 0);
		assertEquals(11.5f, (float) get(r, "xMatrixOffset"), 1e-4);
		((ViewGroup) game.findViewById(100).getParent()).getChildAt(8).performClick();
		assertEquals(11.5f, (float) get(r, "xMatrixCali"), 1e-4);
	}

	/** Starts a game with the accelerometer on and no sensor, which keeps it loading. */
	private static ActivityController<ActivityGameGL> loading() {
		ActivityController<ActivityGameGL> c = GameTest.pastTheWaitingScreens(GameTest.easy());
		// This waits only for textures, not for input, because the game never gets past loading
		// here.
		Wait.until(() -> c.get().getRenderer().doneLoadingTextures);
		return c;
	}

	@Test
	public void theGameWaitsForAResumedScreenAndAStopEndsItsWaitsAtOnce() throws InterruptedException {
		ActivityController<ActivityGameGL> c = loading();
		ActivityGameGL game = c.get();
		// Six translations while paused would end calibration, but the game must not take input
		// until the screen is resumed.
		c.pause();
		for (int i = 0; i < 6; i++) game.getRenderer().setMatrixTranslation(0, 0);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.gt.isAlive());
		assertFalse(game.findViewById(101).hasOnClickListeners());
		c.resume();
		Wait.until(() -> game.findViewById(101).hasOnClickListeners());
		long before = System.currentTimeMillis();
		// Stopping must end the game's waits at once rather than after a time-out, with 1 second
		// as the bound.
		game.gt.threadStop();
		assertTrue(System.currentTimeMillis() - before < 1000);

		GameThread stillLoading = loading().get().gt;
		// threadStop runs on another thread, so a hang fails the 1-second join instead of blocking
		// the test.
		Thread stop = new Thread(stillLoading::threadStop);
		stop.start();
		stop.join(1000);
		assertFalse(stop.isAlive());
	}

	@Test
	public void gridPointsTakeTheirThreeColoursInTurn() {
		List<Object> pointers = new ArrayList<>();
		// Records glColorPointer's stride and pointer; for the buffer form the pointer is recorded
		// as its position, for GL11's offset form as the int itself.
		GL11 gl = (GL11) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { GL11.class }, (p, m, a) -> {
			if (m.getName().equals("glColorPointer")) {
				pointers.add(a[2]);
				pointers.add(a[3] instanceof Buffer ? ((Buffer) a[3]).position() : a[3]);
			}
			return null;
		});
		GridFixedPoint grid = new GridFixedPoint(4, 4, 10);
		grid.draw(gl, true);
		grid.draw((GL10) gl, true);
		// Each point's colours come 48 bytes apart. GL11 draws use byte offsets 0, 16 and 32, and
		// GL10 draws use buffer positions 0, 4 and 8, since four floats take 16 bytes.
		assertEquals("[48, 0, 48, 16, 48, 32, 48, 0, 48, 4, 48, 8]", pointers.toString());
		// The GL10 path must leave the shared colour buffer at position 0 for the next draw.
		assertEquals(0, grid.getColoring().position());
	}

	@Test
	public void stereoTextureSizesSplitTheHeightIntoTwoPowersOfTwo() {
		ActivityGameGL game = GameTest.start(GameTest.easy());
		OpenGLRenderer r = game.getRenderer();
		// Each case is height, maxSize and minSize: 768 = 256 + 512, 800 takes the same pair, 320
		// = 64 + 256, and a height of 0 gives 1024 for both.
		int[][] cases = { { 768, 256, 512 }, { 800, 256, 512 }, { 320, 64, 256 }, { 0, 1024, 1024 } };
		for (int[] c : cases) {
			r.setMinAndMaxSize(c[0]);
			assertEquals(c[1], get(r, "maxSize"));
			assertEquals(c[2], get(r, "minSize"));
		}
	}

	@Test
	public void everyTextureLoadsWithItsWholePayload() {
		List<Object[]> calls = new ArrayList<>();
		GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			calls.add(new Object[] { m.getName(), a });
			return null;
		});
		TextureFactory f = new TextureFactory(RuntimeEnvironment.getApplication().getResources(), 30);
		int steps = 0;
		while (!f.loadNextTexture(gl)) steps++;
		assertEquals(TextureFactory.drawables.length + 1, steps);
		int names = 0, payloads = 0;
		for (Object[] c : calls) {
			Object[] a = (Object[]) c[1];
			if (c[0].equals("glGenTextures")) names += (int) a[0];
			if (c[0].equals("glTexSubImage2D") && a[8] != null) {
				// Each upload's buffer must hold at least width × height × 2 bytes, two per pixel,
				// so no texture is cut short.
				assertTrue(((Buffer) a[8]).capacity() >= (int) a[4] * (int) a[5] * 2);
				if (a[6].equals(GL10.GL_RGB) && a[7].equals(GL10.GL_UNSIGNED_SHORT_5_6_5)) payloads++;
			}
		}
		// The texture names generated must total two more than the number of drawables.
		assertEquals(TextureFactory.drawables.length + 2, names);
		assertTrue(payloads > TextureFactory.drawables.length);
		calls.clear();
		f.bindTexture(gl, TextureFactory.PAUSE);
		// The second GL call made when binding PAUSE must receive 1, 0.5 and 1.
		assertArrayEquals(new Object[] { 1f, 0.5f, 1f }, (Object[]) calls.get(1)[1]);
	}
}
