/*
 * Submits a finished game's score to the online high-score service and shows the list that comes
 * back. The score and difficulty arrive as intent extras, and the name field is prefilled from the
 * stored username. A valid submit switches to a loading layout and runs the network call on a
 * background thread. That thread reports back through a Handler on the main thread with FAIL, or
 * with STAGE1 carrying the ScoreList, from which handleMessage builds the results table in a third
 * layout.
 */
package nl.cynorex.games.blockem3d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ActivitySubmit extends Activity implements Handler.Callback {
	/**
	 * Message codes for messageHandler. FAIL shows a connection error, and STAGE1 carries the
	 * ScoreList in msg.obj.
	 */
	private static final int FAIL = -1;
	private static final int STAGE1 = 1;
	
	private ActivitySubmit activity = this;
	/**
	 * Created in onCreate and started only from the submit listener, after the name has passed
	 * validation.
	 */
	private Thread submitter;
	private EditText usernameField;
	private Handler messageHandler;

	private Button submitButton;
	private Button cancelButton;
	private Button back;
	private TextView errorTV;
	private int points = 0;
	private String difficulty = "EASY";
	
	public static final String POINTS = "points";
	public static final String DIFFICULTY = "difficulty";
	
	private Runnable submitRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the background thread and touches the UI only by posting messages. A null
			// result from submitHighScore is treated as a failed submission.
			HighScores hs = new HighScores("BLOCK3D", HighScores.getUniqueID(activity));
			ScoreList scoreList = hs.submitHighScore("CLASSIC", difficulty, usernameField.getText().toString(), String.valueOf(points));
			if (scoreList == null) {
				messageHandler.sendEmptyMessage(FAIL);
			} else {
				// Message.obtain targets messageHandler, so the list reaches handleMessage on the
				// thread that created the handler.
				messageHandler.sendMessage(Message.obtain(messageHandler, STAGE1, scoreList));
			}
		}
		
	};
	
	private View.OnClickListener cancelClicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ActivitySubmit.this.setResult(RESULT_CANCELED);
			ActivitySubmit.this.finish();
		}
	};

	private View.OnClickListener submitClicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String submitName = usernameField.getText().toString();
			// Both the default placeholder name and any name that validPlayername rejects show the
			// error text, and nothing is sent.
			if (!submitName.equals(getString(R.string.score_defaultUserName)) && HighScores.validPlayername(submitName)) {
				setContentView(R.layout.highscore_submit_loading);
				submitter.start();
				// The name is stored only after validation, so the field is prefilled with it on
				// the next submit.
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(ActivitySettings.PREF_USERNAME, submitName).commit();
				
				// setContentView replaced the earlier cancel button, so the loading layout's
				// cancel button must be looked up and wired again.
				cancelButton = (Button) findViewById(R.id.cancel);
				cancelButton.setOnClickListener(cancelClicker);
			} else {
				errorTV.setText(R.string.score_error_enterUsername);	
			}
		}
	};
	

	private View.OnClickListener backClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ActivitySubmit.this.finish();
		}

	};


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		points = i.getIntExtra(POINTS, 0);
		// The caller must pass difficulty as a char array; if the extra is missing,
		// getCharArrayExtra returns null and the String constructor throws.
		difficulty = new String(i.getCharArrayExtra(DIFFICULTY));
		setContentView(R.layout.highscore_submit_preloading);
		
		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(submitClicker);
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(cancelClicker);
		// The handler is built in onCreate on the main thread, so it delivers messages there with
		// this activity's handleMessage as its callback.
		messageHandler = new Handler(this);
		submitter = new Thread(submitRunnable, "Submit Thread");
		usernameField = (EditText) findViewById(R.id.username);
		usernameField.setText(PreferenceManager.getDefaultSharedPreferences(this).getString(ActivitySettings.PREF_USERNAME, this.getString(R.string.score_defaultUserName)));
		errorTV = (TextView) findViewById(R.id.error);
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case FAIL:
			((TextView) findViewById(R.id.tv)).setText(R.string.score_connectionfail);
			break;
		case STAGE1:
			ScoreList scoreList = (ScoreList) msg.obj;
			scoreList.resetPointer();
			setContentView(R.layout.highscore_submit_postloading);
			TableLayout tl = (TableLayout) findViewById(R.id.score_table);
			TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.FILL_PARENT);
			// Header row with name, rank and score columns, handed to getTableRows along with
			// true; each row it returns is added to the table with layoutParams.
			TableRow tr = new TableRow(activity);
			TextView name = new TextView(activity);
			name.setText(R.string.score_playername);
			name.setGravity(Gravity.CENTER_HORIZONTAL);
			tr.addView(name);

			TextView rank = new TextView(activity);
			rank.setText(R.string.score_rank);
			rank.setGravity(Gravity.CENTER_HORIZONTAL);
			rank.setPadding(5, 5, 5, 5);
			tr.addView(rank);

			TextView score = new TextView(activity);
			score.setText(R.string.score_score);
			score.setGravity(Gravity.CENTER_HORIZONTAL);
			tr.addView(score);
			for (TableRow r : scoreList.getTableRows(this, true, tr)) {
				tl.addView(r, layoutParams);
			}
			back = (Button) findViewById(R.id.back);
			back.setOnClickListener(backClicker);
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which a plain Handler
		// leaves empty.
		return false;
	}
	
	
}
