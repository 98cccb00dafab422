/*
 * Main menu that sends each of five buttons to its own screen through one shared click listener.
 * It logs a page view with the analytics tracker on creation and stops the tracker on destroy. A
 * "first_time" flag in the default shared preferences decides whether quick play shows the
 * tutorial first, and both the quick-play and tutorial paths clear that flag. A static helper
 * reports whether a separate paid package is installed and signed with a certificate matching an
 * embedded string; ActivityPlay calls it to unlock the harder levels.
 */
package nl.cynorex.games.blockem3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ActivityMenu extends Activity {

	/**
	 * Preference key for the first-run flag. A missing key reads as true, so a fresh install
	 * counts as a first run.
	 */
	public final static String FIRST_TIME = "first_time";
	/**
	 * Expected signing certificate, in the same character form that Signature.toCharsString
	 * produces. isPaidVersion compares against it by exact string equality.
	 */
	private static final String sig2 = "308202133082017ca00302010202044c898885300d06092a864886f70d0101050500304d310b3009060355040613024e4c3110300e06035504081307557472656368743110300e0603550407130755747265636874311a3018060355040313114d6f726f7365204d6564696120422e562e3020170d3130303931303031323331375a180f33303130303131313031323331375a304d310b3009060355040613024e4c3110300e06035504081307557472656368743110300e0603550407130755747265636874311a3018060355040313114d6f726f7365204d6564696120422e562e30819f300d06092a864886f70d010101050003818d00308189028181008b0c881f4acba960435fa55f5c07df411735c534d3f9f3f173bcfbf7abf6c29ed4ac07dbd104869ec78818c390ed1fa9a54106fe902dd993902b31aae2b249bde5a3db52473aa8223cfac554adb7ee75b28672c40967d2aa68e36ee8aebabc3acd8c189ce4a746b1e51b9c84c9a7ce997b8802c0d63def4f13cc0ee7d74357130203010001300d06092a864886f70d01010505000381810086e77e601bd21d24f0ae95fd7f58191d8433d432e5af5e59f9037857a96bced72a4415971293ff1eb49d4c184d9cabd01991428494f0a3f4c99fc2963425ee798122df66c17320166a207c93bfcb0b086ec4131b7e8d467e58c88a8bd97735d0f8cc639d5ae42f664165a108b39253002dd1989ad7599edce294e7086815999a";
	private Button quickPlay;
	private Button settings;
	private Button highscores;
	private Button tutorial;
	private Button about;
	/**
	 * Outer instance kept for the anonymous listener, where this refers to the listener itself.
	 */
	private ActivityMenu activity = this;


	/**
	 * One listener serves all five buttons and tells them apart by comparing the clicked view with
	 * the fields assigned in onCreate.
	 */
	private View.OnClickListener activityClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(quickPlay)) {

				// First time start tutorial
				boolean firstTime = PreferenceManager
						.getDefaultSharedPreferences(activity).getBoolean(
								FIRST_TIME, true);
				if (firstTime) {
					// The flag is cleared before the tutorial starts, so the automatic tutorial
					// appears only once, even if the user backs out of it.
					PreferenceManager.getDefaultSharedPreferences(activity)
							.edit().putBoolean(FIRST_TIME, false).commit();
					// Start tutorial
					Intent start = new Intent(activity.getApplicationContext(),
							ActivityTutorial.class);
					// This extra is the only thing that sets this tutorial launch apart from the
					// one started by the tutorial button, which sends no extras.
					start.putExtra("gotoplay", "yes");
					startActivity(start);
				} else {
					startActivity(new Intent(activity.getApplicationContext(),
							ActivityPlay.class));
				}
			} else if (v.equals(settings)) {
				startActivity(new Intent(activity.getApplicationContext(),
						ActivitySettings.class));
			} else if (v.equals(highscores)) {
				startActivity(new Intent(activity.getApplicationContext(),
						ActivityHighScores.class));
			} else if (v.equals(tutorial)) {
				// Opening the tutorial by hand also clears the flag, so a later quick play goes
				// straight to ActivityPlay.
				PreferenceManager.getDefaultSharedPreferences(activity).edit()
						.putBoolean(FIRST_TIME, false).commit();
				startActivity(new Intent(activity.getApplicationContext(),
						ActivityTutorial.class));
			} else if (v.equals(about)) {
				startActivity(new Intent(activity.getApplicationContext(),
						ActivityAbout.class));
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		// Identify the buttons
		quickPlay = (Button) findViewById(R.id.startGame);
		settings = (Button) findViewById(R.id.settings);
		highscores = (Button) findViewById(R.id.highscores);
		tutorial = (Button) findViewById(R.id.Tutorial);
		about = (Button) findViewById(R.id.About);
		// Add listener
		quickPlay.setOnClickListener(activityClicker);
		settings.setOnClickListener(activityClicker);
		highscores.setOnClickListener(activityClicker);
		tutorial.setOnClickListener(activityClicker);
		about.setOnClickListener(activityClicker);
		// Add analytics
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker is a process-wide singleton; it is started here with this activity and
		// stopped in onDestroy.
		tracker.start("UA-00000000-0", this);
		tracker.trackPageView("/gameStarted");
		// Sends the queued page view now instead of waiting for a later dispatch.
		tracker.dispatch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GoogleAnalyticsTracker.getInstance().stop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private static PackageInfo getPackageInfo(Context context,
			String pkgName, int flags) {
		// Stays null when the lookup fails; the empty catch swallows every exception, including a
		// package that is not installed.
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(pkgName, flags);
		} catch (Exception e) {
		}
		return pi;
	}

	/**
	 * Returns true only when the paid package is installed and at least one of its signatures
	 * matches sig2; a missing package, a null signature array or no match all give false.
	 */
	public static boolean isPaidVersion(Context context) {
		PackageInfo p = getPackageInfo(context, "nl.cynorex.games.blockem3d.paid", PackageManager.GET_SIGNATURES);
		if (p != null && p.signatures != null) {
			for (Signature sigPaid : p.signatures) {
				if (sigPaid.toCharsString().equals(sig2))
				return true;
			}
		}
		return false;
	}

}
