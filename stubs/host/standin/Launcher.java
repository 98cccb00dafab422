/*
 * Plays Android's activity manager more simply than the real one. Every started intent with an
 * explicit component pushes a new screen, whatever its launch mode or flags, and only the top
 * screen is resumed. After each step it lets time pass and opens the screens the top one started.
 * It then destroys the finishing screens and restarts and resumes the one beneath, handing it any
 * result it asked for.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LevelListDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host, playing the device's part: the launcher with its stack of screens,
 * the finger, the back key, the turn to landscape for entries that ask for it, and the motion
 * sensors (StillSensors). It starts the app from the manifest's MAIN/LAUNCHER entry with the
 * high-score server stand-in running and prints the screen. -Dclick=step,step,... then runs each
 * step and prints what shows: a view id name or number (a showing dialog first; android's own
 * ids count, so button1/2/3 press a dialog's buttons), an options-menu item's id name, tap
 * (one touch in the middle), back, or wait (five seconds of the app's time).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		int requestCode;
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Screen> stack = new ArrayList<>();
	private StillSensors sensors;

	@Test
	public void start() throws Exception {
		HighScoreServer server = HighScoreServer.startForApp();
		sensors = new StillSensors(app);
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		show();
		for (String step : System.getProperty("click", "").split(",")) {
			if (step.isEmpty()) continue;
			if (stack.isEmpty()) break;
			System.out.println("> " + step);
			Activity top = top().activity;
			Dialog dialog = dialog(top);
			Window.Callback target = dialog != null ? dialog : top;
			if (step.equals("tap")) {
				View decor = top.getWindow().getDecorView();
				long t = SystemClock.uptimeMillis();
				target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, decor.getWidth() / 2f, decor.getHeight() / 2f, 0));
				target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, decor.getWidth() / 2f, decor.getHeight() / 2f, 0));
			} else if (step.equals("back")) {
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			} else if (!step.equals("wait")) {
				click(step, top, dialog);
			}
			pass(step.equals("wait") ? 5000 : 200); // a wait, or a finger's time
			follow();
			show();
		}
		server.stop();
	}

	/** The app's time and real time pass together; the app's threads work and the sensors sample. */
	private void pass(int millis) throws InterruptedException {
		for (int t = 0; t < millis; t += 100) {
			sensors.sample();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private Screen top() {
		return stack.get(stack.size() - 1);
	}

	/** The showing dialog of the screen, if any. */
	private static Dialog dialog(Activity activity) {
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getOwnerActivity() == activity) found = d;
		}
		return found;
	}

	private void click(String step, Activity top, Dialog dialog) {
		int id = step.matches("\\d+") ? Integer.parseInt(step) : app.getResources().getIdentifier(step, "id", app.getPackageName());
		if (id == 0) id = app.getResources().getIdentifier(step, "id", "android");
		View view = dialog != null ? dialog.findViewById(id) : null;
		if (view == null) view = top.findViewById(id);
		if (view != null) {
			view.performClick();
			return;
		}
		RoboMenu menu = new RoboMenu(top);
		top.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		if (item == null) {
			System.out.println("(nothing called " + step + " on this screen)");
			return;
		}
		top.onPrepareOptionsMenu(menu);
		if (item.isVisible() && item.isEnabled()) {
			top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		} else {
			System.out.println("(" + step + " is not in the menu now)");
		}
		top.onOptionsMenuClosed(menu);
	}

	/** Opens the screens that were started, on top, then closes the finished ones. */
	private void follow() throws Exception {
		ShadowActivity shadow = shadowOf(top().activity);
		List<Intent> started = new ArrayList<>();
		for (Intent i; (i = shadow.getNextStartedActivity()) != null;) started.add(0, i);
		List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
		for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null;) forResult.add(r);
		for (Intent intent : started) {
			int requestCode = -1;
			for (ShadowActivity.IntentForResult r : forResult) {
				if (r.intent.filterEquals(intent)) requestCode = r.requestCode;
			}
			open(intent, requestCode);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			if (!s.activity.isFinishing()) continue;
			boolean wasTop = i == stack.size() - 1;
			if (wasTop) s.controller.pause().stop();
			s.controller.destroy();
			stack.remove(i);
			if (wasTop && !stack.isEmpty()) {
				Screen beneath = top();
				turn(beneath.activity.getComponentName());
				beneath.controller.restart();
				if (s.requestCode >= 0) {
					shadowOf(beneath.activity).callOnActivityResult(s.requestCode, shadowOf(s.activity).getResultCode(), shadowOf(s.activity).getResultIntent());
				}
				beneath.controller.resume();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	private void open(Intent intent, int requestCode) throws Exception {
		// An intent named only by action or data is reported and dropped here; a device would
		// instead resolve it against the installed apps.
		if (intent.getComponent() == null) {
			System.out.println("(no screen here for " + intent.getAction() + " " + intent.getDataString() + ")");
			return;
		}
		if (!stack.isEmpty()) top().controller.pause().stop(); // only the top screen is resumed
		turn(intent.getComponent());
		Screen s = new Screen();
		s.requestCode = requestCode;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		s.controller = Robolectric.buildActivity(type, intent).setup();
		s.activity = s.controller.get();
		stack.add(s);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Turns the device as the screen's manifest entry asks. */
	private void turn(android.content.ComponentName component) throws Exception {
		ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
		// Only SCREEN_ORIENTATION_LANDSCAPE turns the device; sensorLandscape, reverseLandscape
		// and every other value leave it portrait, where a device would honour each.
		RuntimeEnvironment.setQualifiers(info.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
	}

	private void show() {
		if (stack.isEmpty()) {
			System.out.println("== (no screen: the app is closed)");
			return;
		}
		Activity activity = top().activity;
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = dialog(activity);
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			ShadowAlertDialog s = shadowOf(alert);
			System.out.println("  dialog \"" + s.getTitle() + "\" \"" + s.getMessage() + "\"");
			for (int which = -1; which >= -3; which--) {
				Button b = alert.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE) System.out.println("    button" + -which + " \"" + b.getText() + "\"");
			}
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0) {
			line.append(" #").append(view.getId() >>> 24 == 0 ? "" + view.getId() : view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof ImageView) append(line, "src", ((ImageView) view).getDrawable());
		append(line, "background", view.getBackground());
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
		}
	}

	private static void append(StringBuilder line, String what, Drawable d) {
		if (d == null) return;
		int res = shadowOf(d).getCreatedFromResId();
		if (res <= 0 && d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			res = shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromResId();
		}
		if (res <= 0 && d instanceof DrawableWrapper) {
			append(line, what, ((DrawableWrapper) d).getDrawable());
			return;
		}
		if (res > 0) line.append(' ').append(what).append('=').append(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res));
		if (d instanceof LevelListDrawable) line.append(" level=").append(d.getLevel());
	}
}
