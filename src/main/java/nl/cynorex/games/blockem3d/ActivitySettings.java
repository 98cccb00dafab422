/*
 * Preference screen built from an XML resource. Its public key constants are reused by other
 * screens to read the same default shared preferences. It keeps the touch sensitivity sliders in
 * step with the touch control mode: "0" shows the relative slider, "1" the absolute one, and any
 * other value hides both. This runs on create and again whenever the touch list changes. While the
 * screen is resumed it listens for preference changes and sets each list preference's summary to
 * its selected entry, and two items open the calibration and hardware keyboard screens.
 */
package nl.cynorex.games.blockem3d;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

public class ActivitySettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final String PREF_VIBO = "vibo";
	public static final String PREF_PERFORMANCE_NEXTBLOCK = "performance_nextblock";
	public static final String PREF_PERFORMANCE_SMOOTHGRID = "performance_smoothgrid";
	public static final String PREF_PERFORMANCE_LIGHTING = "performance_lighting";
	public static final String PREF_PERFORMANCE_ACCELEROMETER = "performance_acc";
	public static final String PREF_CAT = "prefCat";
	public static final String PREF_CONTROLS_TOUCHSCREEN = "controls_screen";
	public static final String PREF_CONTROLS_DPAD = "controls_dpad";
	public static final String PREF_CONTROLS_TRACKBALL = "controls_trackball";
	public static final String PREF_STEREO_DEPTH = "stereo_depth";
	public static final String PREF_STEREO_LEFT = "stereo_left";
	public static final String PREF_STEREO_RIGHT = "stereo_right";
	public static final String PREF_CONTROLS_TOUCH_SENSITIVITY = "controls_touch_sensitivity";
	public static final String PREF_CONTROLS_TOUCH_SENSITIVITY_ABS = "controls_touch_sensitivity_abs";
	public static final String PREF_CONTROLS_HARDWAREKEYBOARD = "controls_hardwareKeyboard";
	public static final String PREF_KEYS_LENGTH = "keys_length";
	public static final String PREF_KEYS_CODES = "keys_keycodes";
	public static final String PREF_KEYS_CODES_PREFIX = "keys_Codekey";
	public static final String PREF_USERNAME = "username";
	public static final String PREF_HIGHSCORES_ID = "id";
	public static final String PREF_HIGHSCORES_EASY_NUMBER = "highscores_easy_";
	public static final String PREF_HIGHSCORES_MEDIUM_NUMBER = "highscores_medium_";
	public static final String PREF_HIGHSCORES_HARD_NUMBER = "highscores_hard_";
	public static final String PREF_HIGHSCORES_IMPOSSIBLE_NUMBER = "highscores_impossible_";
	
	/**
	 * The category that holds both sliders; adding to or removing from it decides which slider is
	 * visible.
	 */
	PreferenceCategory prefCat;

	/**
	 * The sliders are fetched once in onCreate and kept in fields, so a slider removed from the
	 * category can still be added back later.
	 */
	private SeekBarPreference absSlider;

	private SeekBarPreference relSlider;

	private Preference calibrate;

	private Preference hwKeyboard;

	private ListPreference touch;

	private ListPreference dpad;

	private ListPreference trackball;

	private ListPreference left;

	private ListPreference right;

	private Activity activity = this;

	/**
	 * Both click listeners return true to mark the click as handled after starting their screen.
	 */
	private Preference.OnPreferenceClickListener caliClicker = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			startActivity(new Intent(activity, ActivityCalibrate.class));
			return true;
		}

	};
	private Preference.OnPreferenceClickListener hwKeyClicker = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			startActivity(new Intent(activity, ActivityKeyboardSetup.class));
			return true;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		touch = (ListPreference) getPreferenceScreen().findPreference(
				PREF_CONTROLS_TOUCHSCREEN);
		dpad = (ListPreference) getPreferenceScreen().findPreference(
				PREF_CONTROLS_DPAD);
		trackball = (ListPreference) getPreferenceScreen().findPreference(
				PREF_CONTROLS_TRACKBALL);
		left = (ListPreference) getPreferenceScreen().findPreference(
				PREF_STEREO_LEFT);
		right = (ListPreference) getPreferenceScreen().findPreference(
				PREF_STEREO_RIGHT);
		relSlider = (SeekBarPreference) getPreferenceScreen().findPreference(
				PREF_CONTROLS_TOUCH_SENSITIVITY);
		absSlider = (SeekBarPreference) getPreferenceScreen().findPreference(
				PREF_CONTROLS_TOUCH_SENSITIVITY_ABS);
		prefCat = (PreferenceCategory) findPreference(PREF_CAT);
		calibrate = getPreferenceScreen().findPreference(
				"calibrateIntent");
		hwKeyboard = getPreferenceScreen().findPreference(
				"hwkeyIntent");

		// Show only the sensitivity slider that fits the touch mode
		if (touch.getValue().equals("0")) {
			// Each branch removes before it adds, so it works whichever slider is currently in the
			// category.
			prefCat.removePreference(absSlider);
			prefCat.addPreference(relSlider);
		} else if (touch.getValue().equals("1")) {
			prefCat.removePreference(relSlider);
			prefCat.addPreference(absSlider);
		} else {
			prefCat.removePreference(absSlider);
			prefCat.removePreference(relSlider);
		}

		// The summary shows the readable entry rather than the stored value; the stereo lists get
		// theirs in onResume.
		touch.setSummary(touch.getEntry());
		dpad.setSummary(dpad.getEntry());
		trackball.setSummary(trackball.getEntry());

		calibrate.setOnPreferenceClickListener(caliClicker);
		hwKeyboard.setOnPreferenceClickListener(hwKeyClicker);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stereo lists are reloaded from storage on every resume, with "0" and "1" as
		// defaults, so values changed while the screen was paused are shown.
		left.setValue(PreferenceManager.getDefaultSharedPreferences(this)
				.getString(PREF_STEREO_LEFT, "0"));
		right.setValue(PreferenceManager.getDefaultSharedPreferences(this)
				.getString(PREF_STEREO_RIGHT, "1"));
		left.setSummary(left.getEntry());
		right.setSummary(right.getEntry());

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so changes made while the screen is paused do
		// not reach this listener.
		super.onPause();
		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// findPreference returns null for keys that are not on this screen, so the instanceof test
		// fails and such changes are ignored.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			if (key.equals(PREF_CONTROLS_TOUCHSCREEN)) {
				if (listPref.getValue().equals("0")) {
					prefCat.removePreference(absSlider);
					prefCat.addPreference(relSlider);
				} else if (listPref.getValue().equals("1")) {
					prefCat.removePreference(relSlider);
					prefCat.addPreference(absSlider);
				} else {
					prefCat.removePreference(absSlider);
					prefCat.removePreference(relSlider);
				}
			}
			// Runs for every list preference, including the stereo lists, so its summary follows
			// the new selection.
			listPref.setSummary(listPref.getEntry());
		}
	}
}
