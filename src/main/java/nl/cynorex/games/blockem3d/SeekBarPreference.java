/*
 * Keeps an int preference in value and loads it once through onSetInitialValue. It shows the value
 * on a SeekBar added beneath the standard preference row and writes each accepted bar change
 * straight back with persistInt.
 */
package nl.cynorex.games.blockem3d;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference that picks a whole number from 0 to android:max with a SeekBar and stores it with
 * persistInt under its key. android:defaultValue gives the value before the first change.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final int max;
	private int value;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once at construction; without android:max the bar runs from 0 to 100.
		max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// A stored value wins; otherwise the default from onGetDefaultValue is used, which is 0
		// when none is declared.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateView(parent));
		SeekBar bar = new SeekBar(getContext());
		// onBindView finds the bar again by this id, so both methods must use the same one.
		bar.setId(android.R.id.progress);
		layout.addView(bar);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar bar = (SeekBar) view.findViewById(android.R.id.progress);
		// The listener is detached while max and progress are set, so showing the stored value
		// does not run onProgressChanged and persist it again.
		bar.setOnSeekBarChangeListener(null);
		bar.setMax(max);
		bar.setProgress(value);
		bar.setOnSeekBarChangeListener(this);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// If a change listener returns false, both value and the stored int stay as they were.
		if (callChangeListener(progress)) {
			value = progress;
			persistInt(progress);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
