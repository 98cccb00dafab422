/*
 * Shows the about layout as a screen of its own, with no state or input handling.
 */
package nl.cynorex.games.blockem3d;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen, opened from the main menu.
 */
public class ActivityAbout extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
