/*
 * Robolectric tests of the settings screen and the two screens it opens, calibration and hardware
 * key setup. List choices are set through ListPreference.setValue, or seeded in default
 * preferences before the activity is built. They are then checked through summaries, through which
 * sliders the control category holds, through stored values and through result codes. Key setup
 * keeps its choices in memory and writes them only at the end or on back, which the last two tests
 * rely on.
 */
package nl.cynorex.games.blockem3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@SuppressWarnings("deprecation")
	private static void assertSliders(ActivitySettings s, boolean rel, boolean abs) {
		PreferenceCategory cat = (PreferenceCategory) s.findPreference(ActivitySettings.PREF_CAT);
		assertEquals(rel, cat.findPreference(ActivitySettings.PREF_CONTROLS_TOUCH_SENSITIVITY) != null);
		assertEquals(abs, cat.findPreference(ActivitySettings.PREF_CONTROLS_TOUCH_SENSITIVITY_ABS) != null);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void listSummariesAndSlidersFollowTheChoice() {
		ActivitySettings s = Robolectric.setupActivity(ActivitySettings.class);
		ListPreference touch = (ListPreference) s.findPreference(ActivitySettings.PREF_CONTROLS_TOUCHSCREEN);
		// Trace of the touchscreen list: 0 is Relative with the relative slider, 1 is Absolute
		// with the absolute slider, 3 is swipe with neither, and going back to 0 restores the
		// relative one.
		assertEquals("Relative", touch.getSummary());
		assertSliders(s, true, false);
		touch.setValue("1");
		assertEquals("Absolute", touch.getSummary());
		assertSliders(s, false, true);
		touch.setValue("3");
		assertEquals("Swipe to rotate", touch.getSummary());
		assertSliders(s, false, false);
		touch.setValue("0");
		assertSliders(s, true, false);

		ListPreference dpad = (ListPreference) s.findPreference(ActivitySettings.PREF_CONTROLS_DPAD);
		dpad.setValue("1");
		assertEquals("Move", dpad.getSummary());
		ListPreference left = (ListPreference) s.findPreference(ActivitySettings.PREF_STEREO_LEFT);
		// Stereo left shows Red when nothing is stored.
		assertEquals("Red", left.getSummary());
	}

	@Test
	public void storedAbsoluteModeShowsOnlyTheAbsoluteSliderOnOpen() {
		// These values are stored before the screen opens, so the slider set and summaries must
		// come from stored values and not from change events.
		prefs.edit().putString(ActivitySettings.PREF_CONTROLS_TOUCHSCREEN, "1").putString(ActivitySettings.PREF_STEREO_RIGHT, "3").commit();
		ActivitySettings s = Robolectric.setupActivity(ActivitySettings.class);
		assertSliders(s, false, true);
		assertEquals("Blue", s.findPreference(ActivitySettings.PREF_STEREO_RIGHT).getSummary());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void entriesOpenCalibrationAndKeySetupAndSlidersStoreInts() {
		ActivitySettings s = Robolectric.setupActivity(ActivitySettings.class);
		Preference cal = s.findPreference("calibrateIntent");
		// The click listener is called directly. Each entry starts its activity, which is read
		// back from the shadow in order.
		cal.getOnPreferenceClickListener().onPreferenceClick(cal);
		assertEquals(ActivityCalibrate.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		Preference keys = s.findPreference("hwkeyIntent");
		keys.getOnPreferenceClickListener().onPreferenceClick(keys);
		assertEquals(ActivityKeyboardSetup.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		Preference slider = s.findPreference(ActivitySettings.PREF_CONTROLS_TOUCH_SENSITIVITY);
		// The seek bar exists only in the preference's view, so getView builds it with a throwaway
		// ListView parent. The defaults are 15 of 90, and a new progress is written as an int at
		// once.
		SeekBar bar = (SeekBar) slider.getView(null, new ListView(s)).findViewById(android.R.id.progress);
		assertEquals(15, bar.getProgress());
		assertEquals(90, bar.getMax());
		bar.setProgress(40);
		assertEquals(40, prefs.getInt(ActivitySettings.PREF_CONTROLS_TOUCH_SENSITIVITY, 0));
	}

	@Test
	public void calibrationButtonsStoreTheirGlassesAndResult() {
		// Each row holds the button id, the stored stereo_left, the stored stereo_right and the
		// result code.
		int[][] cases = { { R.id.redcyan, 0, 1, ActivityCalibrate.SUCCESS_REDCYAN },
				{ R.id.redgreen, 0, 2, ActivityCalibrate.SUCCESS_REDGREEN },
				{ R.id.redblue, 0, 3, ActivityCalibrate.SUCCESS_REDBLUE },
				{ R.id.adv, 2, 4, ActivityCalibrate.SUCCESS_GREENMAGENTA } };
		for (int[] c : cases) {
			ActivityCalibrate a = Robolectric.setupActivity(ActivityCalibrate.class);
			a.findViewById(c[0]).performClick();
			assertTrue(a.isFinishing());
			assertEquals(c[3], shadowOf(a).getResultCode());
			assertEquals(String.valueOf(c[1]), prefs.getString("stereo_left", null));
			assertEquals(String.valueOf(c[2]), prefs.getString("stereo_right", null));
		}
		ActivityCalibrate back = Robolectric.setupActivity(ActivityCalibrate.class);
		back.onBackPressed();
		// Backing out without choosing gives FAIL.
		assertEquals(ActivityCalibrate.FAIL, shadowOf(back).getResultCode());
	}

	private static void key(ActivityKeyboardSetup k, int code) {
		// Sends a key down straight to the activity's handler.
		k.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void keySetupRecordsKeysRefusesReusedOnesAndSavesAtTheEnd() {
		// Command 2 already has Z stored, and skipping it keeps Z.
		prefs.edit().putInt("keys_Codekey2", KeyEvent.KEYCODE_Z).commit();
		ActivityKeyboardSetup k = Robolectric.setupActivity(ActivityKeyboardSetup.class);
		TextView instruction = (TextView) k.findViewById(R.id.instruction);
		CheckBox monitor = (CheckBox) k.findViewById(R.id.keyMonitor);
		assertEquals(k.getString(R.string.keyboard_setKey0), instruction.getText().toString());
		key(k, KeyEvent.KEYCODE_A);
		// The check box shows that a key was taken for the current command; moving to the next
		// command clears it.
		assertTrue(monitor.isChecked());
		k.findViewById(R.id.nextCommand).performClick();
		assertFalse(monitor.isChecked());
		// A, already used by command 0, is refused for command 1 with the monitorKeyUsed text and
		// no check.
		key(k, KeyEvent.KEYCODE_A);
		assertEquals(k.getString(R.string.monitorKeyUsed), monitor.getText().toString());
		assertFalse(monitor.isChecked());
		key(k, KeyEvent.KEYCODE_B);
		k.findViewById(R.id.nextCommand).performClick();
		k.findViewById(R.id.skip).performClick();
		// Commands 3 to 10 each get KEYCODE_C plus their number. The last next finishes the screen
		// and saves all eleven keys, 0 to 10.
		for (int state = 3; state <= 10; state++) {
			key(k, KeyEvent.KEYCODE_C + state);
			k.findViewById(R.id.nextCommand).performClick();
		}
		assertTrue(k.isFinishing());
		assertEquals(KeyEvent.KEYCODE_A, prefs.getInt("keys_Codekey0", -1));
		assertEquals(KeyEvent.KEYCODE_B, prefs.getInt("keys_Codekey1", -1));
		assertEquals(KeyEvent.KEYCODE_Z, prefs.getInt("keys_Codekey2", -1));
		assertEquals(KeyEvent.KEYCODE_C + 10, prefs.getInt("keys_Codekey10", -1));
	}

	@Test
	public void backSavesTheKeysSetSoFar() {
		ActivityKeyboardSetup k = Robolectric.setupActivity(ActivityKeyboardSetup.class);
		key(k, KeyEvent.KEYCODE_Q);
		k.findViewById(R.id.nextCommand).performClick();
		// Nothing is stored after next, only once back is pressed. Back saves the keys and starts
		// no other screen.
		assertEquals(-1, prefs.getInt("keys_Codekey0", -1));
		key(k, KeyEvent.KEYCODE_BACK);
		assertEquals(KeyEvent.KEYCODE_Q, prefs.getInt("keys_Codekey0", -1));
		assertNull(shadowOf(k).getNextStartedActivity());
	}
}
