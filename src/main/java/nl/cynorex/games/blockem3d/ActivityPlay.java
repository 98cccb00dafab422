/*
 * Difficulty picker that starts the game activity with a level index, board dimensions and the
 * paid flag, then finishes itself. Paid status is read once in onCreate through
 * ActivityMenu.isPaidVersion. When the app is unpaid, the two harder buttons get disabled-look
 * backgrounds and no listener, so tapping them does nothing.
 */
package nl.cynorex.games.blockem3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ActivityPlay extends Activity {

	private Button easy;
	private Button medium;
	private Button hard;
	private Button impossible;
	private ActivityPlay activity = this;
	/**
	 * Set in onCreate before any listener is attached and forwarded unchanged in every launch
	 * intent.
	 */
	private boolean paidVersion;

	private View.OnClickListener activityClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(easy)) {
				Intent i = new Intent(activity.getApplicationContext(),
						ActivityGameGL.class);
				i.putExtra("paid_version", paidVersion);
				i.putExtra("level", 0);
				// Each level sends a three-int array: easy {4,4,10}, medium {5,5,9}, hard {6,6,8},
				// impossible {6,6,10}. The level extras run from 0 to 3 in the same order.
				i.putExtra("dimensions", new int[] { 4, 4, 10 });
				startActivity(i);
			} else if (v.equals(medium)) {
				Intent i = new Intent(activity.getApplicationContext(),
						ActivityGameGL.class);
				i.putExtra("paid_version", paidVersion);
				i.putExtra("level", 1);
				i.putExtra("dimensions", new int[] { 5, 5, 9 });
				startActivity(i);
			} else if (v.equals(hard)) {
				Intent i = new Intent(activity.getApplicationContext(),
						ActivityGameGL.class);
				i.putExtra("paid_version", paidVersion);
				i.putExtra("level", 2);
				i.putExtra("dimensions", new int[] { 6, 6, 8 });
				startActivity(i);
			} else if (v.equals(impossible)) {
				Intent i = new Intent(activity.getApplicationContext(),
						ActivityGameGL.class);
				i.putExtra("paid_version", paidVersion);
				i.putExtra("level", 3);
				i.putExtra("dimensions", new int[] { 6, 6, 10 });
				startActivity(i);
			}
			// Runs after every handled click, so the picker leaves the back stack and going back
			// from the game skips past it.
			ActivityPlay.this.finish();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		easy = (Button) findViewById(R.id.Easy);
		medium = (Button) findViewById(R.id.Medium);
		hard = (Button) findViewById(R.id.Hard);
		impossible = (Button) findViewById(R.id.Impossible);

		easy.setOnClickListener(activityClicker);
		medium.setOnClickListener(activityClicker);

		// isPaidVersion queries the package manager, so the result is cached in a field instead of
		// being checked on each click.
		paidVersion = ActivityMenu.isPaidVersion(this);

		if (!paidVersion) {
			hard.setBackgroundResource(R.drawable.menu_hard_disabled);
			impossible
					.setBackgroundResource(R.drawable.menu_impossible_disabled);
		} else {
			hard.setOnClickListener(activityClicker);
			impossible.setOnClickListener(activityClicker);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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

}
