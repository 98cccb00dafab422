/*
 * Runs one game session: it shows a waiting screen, builds a side panel of controls on a
 * background thread, then posts the final setup to the UI thread, where a square OpenGL view is
 * placed to the right of the panel and the game thread is started. A GameThread holds the game
 * state and an OpenGLRenderer draws it. Touches, keys, the trackball, the on-screen pad and device
 * tilt are turned into calls on the game thread or the renderer, each guarded by the shared pause
 * flag. Messages sent to messageHandler update the digit images, the line destroyer buttons and
 * the end-of-game dialogs, but only once activityReady is set. At game over the score goes into a
 * local top ten for the current difficulty, and the player can replay, leave or submit the score.
 */
package nl.cynorex.games.blockem3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ClipDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Arrays;

/**
 * Implements four roles: listener for the accelerometer and magnetometer, callback for its own
 * messageHandler, the Runnable for the setup thread started in onCreate, and listener for the
 * stereo depth seek bar.
 */
public class ActivityGameGL extends Activity implements SensorEventListener, Handler.Callback, Runnable, OnSeekBarChangeListener {
	//Game variables
	private int x, y, z;

	// Settings variables
	private int[] keyCodes;
	/**
	 * Null when vibration is turned off in the settings (see loadSettings), so every caller checks
	 * for null before vibrating.
	 */
	public Vibrator vibo;
	/**
	 * Holds a value only while the sensor listener may be registered; onPause unregisters it and
	 * sets it to null, and onResume fetches it again.
	 */
	private SensorManager sensorMgr; // accelerometer
	/**
	 * Length in milliseconds of a single feedback pulse; the double pulse of the down-one-level
	 * button is also built from it.
	 */
	static final int vibratorTime = 50;
	/**
	 * Trackball modes, compared with the trackball field in onTrackballEvent to choose between
	 * moving and rotating the block.
	 */
	public final static int CONTROL_TRACKBALL_MOVE_BLOCK = 0;
	public final static int CONTROL_TRACKBALL_ROTATE_BLOCK = 1;
	/**
	 * Touch modes for the GL view, read from the "controls_screen" preference. The touch listener
	 * acts directly on values 0, 1 and 4; for any other value touches only reach the gesture
	 * detector.
	 */
	public final static int CONTROL_SCREEN_RELATIVE_FOLLOW_FINGER = 0;
	public final static int CONTROL_SCREEN_ABSOLUT_FOLLOW_FINGER = 1;
	public final static int CONTROL_SCREEN_RELATIVE_FOLLOW_FINGER_ROTATE = 4;
	public final static int CONTROL_SCREEN_SWIPE_TO_MOVE_ENABLED = 2;
	public final static int CONTROL_SCREEN_ROTATE_ENABLED = 3;
	/**
	 * Pad modes: with CONTROL_DPAD_ROTATE the four pad areas rotate the block, with
	 * CONTROL_DPAD_MOVE they move it; loadSettings also picks the pad image from this value.
	 */
	public final static int CONTROL_DPAD_ROTATE = 0;
	public final static int CONTROL_DPAD_MOVE = 1;
	public final static int CONTROL_HARDKEYBOARD_DISABLED = 0;
	public final static int CONTROL_HARDKEYBOARD_ENABLED = 1;

	/**
	 * Active touch mode; loadSettings overwrites this default from the preferences before the game
	 * thread starts.
	 */
	public int control = CONTROL_SCREEN_RELATIVE_FOLLOW_FINGER;
	public int trackball = CONTROL_TRACKBALL_MOVE_BLOCK;
	/**
	 * Reread from "performance_acc" on every onResume, so a change made in the settings takes
	 * effect at the next resume.
	 */
	public boolean accelerometer = true;
	/**
	 * Touch sensitivity multiplier; loadSettings replaces it with a value of at least 1.0.
	 */
	private float sensitivityFactor = 1.5f;
	/**
	 * Last line destroyer count shown; handleMessage compares it with the new count to see when
	 * the count crosses zero.
	 */
	private int lineDestroyerCounter = 0;
	/**
	 * Pixels per grid cell for absolute finger tracking, computed in loadSettings.
	 */
	private float scaledBlockSize = 10;
	/**
	 * Pixels cut from each edge of the GL view before the finger position is mapped to a grid cell
	 * in absolute mode, computed in loadSettings.
	 */
	private float offsetAbsoluteMovement = 10;
	private int dpad = CONTROL_DPAD_ROTATE;
	/**
	 * Set by pauseToggle; every input handler tests it before acting on the game thread.
	 */
	public boolean pause = false;

	// Game objects
	public GameThread gt;
	/**
	 * Created in run(); null until then, which is why onResume and onProgressChanged check it.
	 */
	private OpenGLRenderer renderer;
	/**
	 * Root layout: the controls panel is child 0 and the GL view is added after it, so swapping
	 * index 0 swaps the panel without touching the GL view.
	 */
	private RelativeLayout total;
	/**
	 * Left side panel; replaced at index 0 of total by the stereo calibration bar and restored by
	 * the done button.
	 */
	private RelativeLayout controls;
	private LinearLayout pointsLayout;
	/**
	 * Four clipped images for the line destroyer: a coloured empty and filling pair and a gray
	 * pair. handleMessage keeps the two pairs at the same levels, so either pair can be shown
	 * without a jump.
	 */
	private ClipDrawable lineDestroyerImage;
	private ClipDrawable lineDestroyerImageFilling;
	private ClipDrawable lineDestroyerImageGray;
	private ClipDrawable lineDestroyerImageGrayFilling;

	// Buttons
	private Button lineDestroyerButton0;
	/**
	 * Both line destroyer buttons share one layout, so they sit on top of each other and together
	 * show the empty part and the filled part of the gauge.
	 */
	private Button lineDestroyerButton1;
	private Button centerGrid;
	private Button zCW, zCCW;
	private Button downOneLevel;

	// GL surface
	private GLSurfaceView gls;

	// Other code
	public final static String INTENT_LEVEL = "level";
	/**
	 * Intent extra key for an int array of the three grid dimensions, read in run().
	 */
	public final static String INTENT_DIMENSIONS = "dimensions";
	/**
	 * Intent extra key for the paid flag, which picks the waiting screens, the start delay and
	 * whether stereo may be enabled.
	 */
	public final static String INTENT_PAIDVERSION = "paid_version";
	public final static String PERSONAL_BEST = "personalbest";
	/**
	 * Reference to this activity for the anonymous listeners and runnables below.
	 */
	private ActivityGameGL activity = this;
	/**
	 * Created in onCreate, so it is bound to the UI thread; it runs the delayed setup runnables
	 * and passes messages to handleMessage.
	 */
	private Handler messageHandler;

	// Score submission result lines
	private String[] submitReturn;

	// Activity request codes
	public final static int ACTIVITY_CALIBRATE = 3;
	/**
	 * Request codes that onActivityResult uses to tell the submit, settings and calibration
	 * results apart.
	 */
	public final static int ACTIVITYSUBMIT_IDENTIFIER = 1;
	public final static int ACTIVITYSETTINGS_IDENTIFIER = 2;

	// Menu
	public final static int MENU_SETTINGS = 0;
	public final static int MENU_STEREOSCOPE = 1;
	public final static int MENU_PAUSE = 2;

	// Difficulty levels
	public final static int LEVEL_EASY = 0;
	/**
	 * Difficulty values from the intent; they choose the high score prefix and the difficulty name
	 * sent to the submit screen.
	 */
	public final static int LEVEL_MEDIUM = 1;
	public final static int LEVEL_HARD = 2;
	public final static int LEVEL_IMPOSSIBLE = 3;

	// Messages
	public final static int MESSAGE_LOSER = 0;
	/**
	 * Message codes handled in handleMessage; arg1 carries points or a count, arg2 the line
	 * destroyer progress, obj the chain bonus.
	 */
	public final static int MESSAGE_POINTS_UPDATE = 1;
	public final static int MESSAGE_CHAINBONUS = 2;
	public final static int MESSAGE_LINE_DESTROYER_COUNTERUPDATE = 3;
	public final static int MESSAGE_LINE_DESTROYER_PROGRESS_COUNTERUPDATE = 4;
	public final static int MESSAGE_PLAYTIMEOVER = 5;

	// GoogleAnalytics
	private GoogleAnalyticsTracker tracker;

	// Dialogs
	public static final int DIALOG_GAMEOVER = 0;
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	public static final int DIALOG_SUBMITSUCCESS = 1;
	public static final int DIALOG_SUBMITFAIL = 2;
	public static final int DIALOG_CONFIRM_EXIT = 3;
	public static final int DIALOG_PLAYTIMEOVER = 4;
	public static final int DIALOG_STEREO_NOTPAIDVERSION = 5;

	// is paid version?
	private boolean paidVersion = false;

	/**
	 * Returns an integer array with dimensions: x, y, z
	 * @return int[]
	 */
	public int[] getGridDimensions() {
		// Builds a new array on each call, so a caller that changes it does not change the grid
		// fields.
		int[] ret = new int[3];
		ret[0] = x;
		ret[1] = y;
		ret[2] = z;
		return ret;
	}

	/**
	 * Can be used to get the renderer for the current game instance.
	 * @return {@link OpenGLRenderer OpenGLRenderer}
	 */
	public OpenGLRenderer getRenderer() {
		// Null until run() has created the renderer.
		return renderer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screen density, used to derive the panel padding in run().
		scale = getResources().getDisplayMetrics().density;
		final Intent intent = getIntent();
		// Stored in the field before run() starts, because run() and the menu read the field.
		final boolean paidVersion = intent.getBooleanExtra(INTENT_PAIDVERSION, false);
		this.paidVersion = paidVersion;
		if (paidVersion) {
			setContentView(R.layout.loading);
		}
		else {
			setContentView(R.layout.spam_screen_one);
		}

		// Because onCreate runs on the UI thread, the handler's looper is the UI one, so runnables
		// posted to it may change the views.
		messageHandler = new Handler(this);
		// The panel is built in run() on a separate thread while the waiting layout set above is
		// on screen.
		Thread t = new Thread(this);
		t.start();

		tracker = GoogleAnalyticsTracker.getInstance();
		// The tracking session stays open until onDestroy dispatches and stops it.
		tracker.start("UA-00000000-0", this);
		tracker.trackPageView("/inGame/Started");
	}

	/**
	 * Set when the activity object is created; run() uses it to keep the waiting screen up for at
	 * least 750 ms.
	 */
	private long startUpTime = System.currentTimeMillis();
	/**
	 * Placeholders until run() reads the real display size.
	 */
	int heightInPixels = 100;
	int widthInPixels = 100;

	@Override
	/** Resumes accelerometer and any other systems. */
	public void onResume() {
		super.onResume();
		// gls is still null if the delayed setup has not run yet.
		if (gls != null) {
			gls.onResume();
		}
		// A game paused through the menu stays paused across a resume; only an unpaused game is
		// resumed here.
		if (gt != null && !pause) {
			gt.threadResume(this);
		}
		if (renderer != null) {
			// Gives the renderer this activity again on every resume.
			renderer.setActivity(this);
		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The sensors are registered only when the preference allows it.
		accelerometer = sharedPref.getBoolean("performance_acc", true);
		if (accelerometer) {
			sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
			// Both the accelerometer and the magnetometer are needed to compute the tilt;
			// supported stays true only if both registrations succeed, and otherwise the listener
			// is removed from all sensors.
			boolean supported = sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
			supported &= sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_UI);
			if (!supported || !accelerometer) {
				sensorMgr.unregisterListener(this);
			}
		}
	}

	@Override
	/** Pauses the sensors, the game thread and the GL view. */
	public void onPause() {
		super.onPause();
		// pause the accelerometer
		if (sensorMgr != null) {
			// Stops sensor events while the activity is in the background.
			sensorMgr.unregisterListener(this);
		}
		sensorMgr = null;
		if (gt != null) {
			// The game thread is paused on every onPause, but the pause field is left unchanged,
			// so onResume can tell a menu pause from this one.
			gt.threadPause();
		}
		if (gls != null) {
			gls.onPause();
		}
	}

	@Override
	/** Dispatches the tracking data, ends the tracker session and shuts down the game thread. */
	public void onDestroy() {
		super.onDestroy();
		// Queued tracking data is sent before the session is stopped.
		tracker.dispatch();
		tracker.stop();
		// The waiting screens' delayed switches must not start a game on this finished screen.
		messageHandler.removeCallbacksAndMessages(null);
		// The game thread is asked to stop, interrupted so that a blocking wait returns, and then
		// joined so that it has ended before the activity is gone; an interruption of the join
		// itself is ignored.
		gt.threadStop();
		try {
			gt.interrupt();
			if (gt.isAlive()) {
				gt.join();
			}
		}
		catch (InterruptedException e) {
		}
	}

	/**
	 * Time of the last trackball action, used to allow at most one action per second.
	 */
	long lastRotate = System.currentTimeMillis();
	/**
	 * Times of the last stored accelerometer and magnetometer readings, each throttled on its own.
	 */
	long lastUpdateAcc = 0, lastUpdateMag = 0;
	/**
	 * Most recent reading of each sensor; both are cleared after they have been combined into an
	 * orientation.
	 */
	private float[] accVal, magVal;
	/*
	 * INITIALIZATION
	 */

	@Override
	/**
	 * Loads game after activity is initialized.
	 */
	public void run() {

		// Reads the game settings from the intent; a missing dimensions extra makes dim null and
		// the game cannot start.
		Intent i = getIntent();
		int[] dim = i.getIntArrayExtra(INTENT_DIMENSIONS);
		// A missing level gives -1, which the high score code and the submit label treat as easy.
		difficultyLevel = i.getIntExtra(INTENT_LEVEL, -1);
		x = dim[0];
		y = dim[1];
		z = dim[2];
		// The layout assumes landscape: the GL view is a square as tall as the screen, so width
		// minus height is left for the panel.
		heightInPixels = getWindowManager().getDefaultDisplay().getHeight();
		widthInPixels = getWindowManager().getDefaultDisplay().getWidth();

		// //////////////////////////////////////////
		// GameThread && Renderer
		// //////////////////////////////////////////
		gt = new GameThread(this, Math.max(x,y), Math.min(x,y), z, difficultyLevel, paidVersion);
		// The renderer is given the same board and grid objects the game thread holds, so it draws
		// the live game state.
		renderer = new OpenGLRenderer(this, gt.getVirtualBoard(), gt.getGrid(), heightInPixels);
		gt.setRenderer(renderer);

		// //////////////////////////////////////////
		// Controls
		// //////////////////////////////////////////
		// The GL view is a heightInPixels square on the right, and the controls fill the rest. An
		// 800x480 screen leaves a 320 px wide control strip.
		int controlWidth = widthInPixels - heightInPixels;
		int controlHeight = heightInPixels;
		// Padding divides 10 by the density: for example 6 px at density 1.5 and 10 px at density
		// 1.
		int padding = (int) (10 / scale);
		RelativeLayout.LayoutParams paramsForControl = new RelativeLayout.LayoutParams(controlWidth, controlHeight);
		paramsForControl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		total = new RelativeLayout(this);
		total.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		controls = new RelativeLayout(this);
		controls.setLayoutParams(paramsForControl);
		// Only bottom padding is set on the panel; the sidebar in createCalibrationConfigSideBar
		// doubles this value.
		controls.setPadding(0, 0, 0, padding);
		controls.setBackgroundResource(R.drawable.bg);
		// The screen stays on while the panel is shown.
		controls.setKeepScreenOn(true);

		dpadButton = new ImageView(this);
		dpadButton.setBackgroundResource(R.drawable.dpad_move);
		dpadButton.setScaleType(ImageView.ScaleType.FIT_XY);
		// RelativeLayout rules such as BELOW and RIGHT_OF refer to views by id, so every view
		// named in a rule gets its own id here.
		dpadButton.setId(100);
		zCW = new Button(this);
		zCW.setId(101);
		zCW.setBackgroundResource(R.drawable.rotate_cw);
		zCCW = new Button(this);
		zCCW.setId(1010);
		zCCW.setBackgroundResource(R.drawable.rotate_ccw);
		downOneLevel = new Button(this);
		downOneLevel.setBackgroundResource(R.drawable.down_one_level);
		downOneLevel.setId(102);

		pointsLayout = new LinearLayout(this);
		pointsLayout.setOrientation(LinearLayout.HORIZONTAL);
		pointsLayout.setId(103);

		ImageView chainText = new ImageView(this);
		chainText.setId(104);
		chainText.setBackgroundResource(R.drawable.text_chain);

		ImageView chainTextX = new ImageView(this);
		chainTextX.setId(105);
		chainTextX.setBackgroundResource(R.drawable.text_x);

		// Three digits of the chain bonus: chainTextInt[0] and [1] before the dot and
		// chainTextInt[2] after it.
		chainTextInt[0] = new ImageView(this);
		chainTextInt[0].setId(106);
		chainTextInt[0].setImageResource(R.drawable.number_green);
		chainTextInt[1] = new ImageView(this);
		chainTextInt[1].setId(107);
		chainTextInt[1].setImageResource(R.drawable.number_green);

		ImageView chainTextDot = new ImageView(this);
		chainTextDot.setId(109);
		chainTextDot.setImageResource(R.drawable.text_dot);

		chainTextInt[2] = new ImageView(this);
		chainTextInt[2].setId(108);
		chainTextInt[2].setImageResource(R.drawable.number_green);

		// ClipDrawable levels run from 0 to 10000: the empty image is clipped toward the top and
		// the filling toward the bottom, so together they show a gauge; 9750 and 1250 are the
		// starting levels.
		lineDestroyerImage = new ClipDrawable(getResources().getDrawable(R.drawable.line_destroyer_empty), Gravity.TOP, ClipDrawable.VERTICAL);
		lineDestroyerImageFilling = new ClipDrawable(getResources().getDrawable(R.drawable.line_destroyer_full), Gravity.BOTTOM, ClipDrawable.VERTICAL);
		lineDestroyerImage.setLevel(9750);
		lineDestroyerImageFilling.setLevel(1250);

		lineDestroyerImageGray = new ClipDrawable(getResources().getDrawable(R.drawable.line_destroyer_gray_empty), Gravity.TOP, ClipDrawable.VERTICAL);
		lineDestroyerImageGrayFilling = new ClipDrawable(getResources().getDrawable(R.drawable.line_destroyer_gray_full), Gravity.BOTTOM, ClipDrawable.VERTICAL);
		lineDestroyerImageGray.setLevel(9750);
		lineDestroyerImageGrayFilling.setLevel(1250);

		lineDestroyerButton0 = new Button(this);
		// The id must be set before the layout branches below, because the third branch places the
		// count to the left of this button by id.
		lineDestroyerButton0.setId(110);
		lineDestroyerButton0.setBackgroundDrawable(lineDestroyerImageGrayFilling);
		lineDestroyerButton1 = new Button(this);
		// The gray pair is shown at first; handleMessage switches to the coloured pair once the
		// count goes above zero.
		lineDestroyerButton1.setBackgroundDrawable(lineDestroyerImageGray);
		lineDestroyerButton1.setId(111);
		lineDestroyerCount = new ImageView(this);
		lineDestroyerCount.setId(112);
		lineDestroyerCount.setImageResource(R.drawable.number_red);

		centerGrid = new Button(this);
		centerGrid.setBackgroundResource(R.drawable.center_grid);

		LinearLayout.LayoutParams pointsParams;

		// Three layouts: screens that are not long, long screens wider than 1.7:1, and other long
		// screens.
		int orientation = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
		if (orientation == Configuration.SCREENLAYOUT_LONG_NO) {
			int buttonSize;

			// The pad is a square 80 percent of the panel width, centred at the bottom; for a 160
			// px panel that is 128 px.
			RelativeLayout.LayoutParams dpadlp = new RelativeLayout.LayoutParams((int) (controlWidth * 0.8), (int) (controlWidth * 0.8));
			dpadlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			dpadlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			dpadButton.setLayoutParams(dpadlp);

			// Rotate buttons are two thirds of the pad width: 128 / 3 * 2 = 42 * 2 = 84 px, with
			// integer division first.
			buttonSize = dpadlp.width / 3 * 2;
			RelativeLayout.LayoutParams rot1 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rot1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rot1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Both rotate buttons sit above the bottom by six eighths of the pad height, for
			// example 128 / 8 * 6 = 96 px.
			rot1.setMargins(0, 0, 0, (int)((dpadlp.height / 8.0f) * 6.0f));
			zCW.setLayoutParams(rot1);

			RelativeLayout.LayoutParams rot2 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rot2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			rot2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rot2.setMargins(0, 0, 0, (int)((dpadlp.height / 8.0f) * 6.0f));
			zCCW.setLayoutParams(rot2);

			RelativeLayout.LayoutParams rot3 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rot3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			rot3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The down button sits half a button higher than the rotate buttons and is centred
			// between them.
			rot3.setMargins(0, 0, 0, rot1.bottomMargin + (buttonSize / 2));
			downOneLevel.setLayoutParams(rot3);

			// The points strip keeps a height of 72/387 of its width: with a 160 px panel and 10
			// px padding, 72 * 150 / 387 gives 27 px.
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(controlWidth - padding, (int) (72 * ((controlWidth - padding) / 387f)));
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lp1.setMargins(0, padding, 0, 0);
			pointsLayout.setLayoutParams(lp1);
			// The nine digits share the strip width equally.
			pointsParams = new LinearLayout.LayoutParams(lp1.width / 9, LinearLayout.LayoutParams.FILL_PARENT);

			// The chain label is 40 percent of the points strip wide and 90 percent of its height
			// in this branch.
			RelativeLayout.LayoutParams chainTextParams = new RelativeLayout.LayoutParams((int) (lp1.width * 0.4), (int) (lp1.height * 0.9));
			chainTextParams.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			// Each glyph after the label (the x, the digits and the dot) is 43/72 as wide as it is
			// tall.
			RelativeLayout.LayoutParams chainTextXParams = new RelativeLayout.LayoutParams((int) (43f * (chainTextParams.height / 72f)), chainTextParams.height);
			chainTextXParams.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextXParams.addRule(RelativeLayout.RIGHT_OF, chainText.getId());
			chainTextX.setLayoutParams(chainTextXParams);
			RelativeLayout.LayoutParams chainTextIntParams0 = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextIntParams0.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextIntParams0.addRule(RelativeLayout.RIGHT_OF, chainTextX.getId());
			chainTextInt[0].setLayoutParams(chainTextIntParams0);
			RelativeLayout.LayoutParams chainTextIntParams1 = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextIntParams1.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextIntParams1.addRule(RelativeLayout.RIGHT_OF, chainTextInt[0].getId());
			chainTextInt[1].setLayoutParams(chainTextIntParams1);
			RelativeLayout.LayoutParams chainTextDotParams = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextDotParams.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextDotParams.addRule(RelativeLayout.RIGHT_OF, chainTextInt[1].getId());
			chainTextDot.setLayoutParams(chainTextDotParams);
			RelativeLayout.LayoutParams chainTextIntParams2 = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextIntParams2.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextIntParams2.addRule(RelativeLayout.RIGHT_OF, chainTextDot.getId());
			chainTextInt[2].setLayoutParams(chainTextIntParams2);
			// The left margin centres the whole row, which is the label plus five glyphs of equal
			// width: with a 160 px panel, a 60 px label and 14 px glyphs, (160 - 130) / 2 = 15 px.
			chainTextParams.setMargins((controlWidth - (chainTextParams.width + chainTextXParams.width * 5)) / 2, 0, 0, 0);
			chainText.setLayoutParams(chainTextParams);

			// The size is recomputed for the line destroyer and centre buttons: about half the
			// inner width, for example (160 - 20) / 4 * 2 = 70 px.
			buttonSize = (controlWidth - padding*2) / 4 * 2;

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(buttonSize / 2, (int) (buttonSize / 1.5));
			// The count image sits left of the line destroyer buttons, just below the chain row,
			// offset down by a third of the size difference.
			lp2.setMargins(padding, lp1.height + chainTextParams.height + padding + (buttonSize - lp2.height) / 3, 0, 0);
			lineDestroyerCount.setLayoutParams(lp2);

			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			// The buttons start right after the count image and align with its top row.
			lp3.setMargins(lp2.width, lp1.height + chainTextParams.height, 0, 0);
			lineDestroyerButton0.setLayoutParams(lp3);
			lineDestroyerButton1.setLayoutParams(lp3);

			RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			// The centre grid button sits at the right edge, level with the line destroyer
			// buttons.
			lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp4.setMargins(0, lp1.height + chainTextParams.height, 0, 0);
			centerGrid.setLayoutParams(lp4);
		}
		else if ( (double) widthInPixels/heightInPixels > 1.7) {
			// For 854 by 480 at density 1.5 the panel is 374 px and the padding 6 px, so buttons
			// are (374 - 12) / 3 = 120 px and the pad 240 px.
			int buttonSize = (controlWidth-padding*2)/3;

			RelativeLayout.LayoutParams dpadlp = new RelativeLayout.LayoutParams(buttonSize*2, buttonSize*2);
			dpadlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			dpadlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			dpadButton.setLayoutParams(dpadlp);

			RelativeLayout.LayoutParams rot1 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rot1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			rot1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The counter-clockwise button is stacked above the clockwise one, which sits just
			// above the upper edge of the pad overlap.
			rot1.setMargins(0, 0, 0, (int) (buttonSize * 0.8 + dpadlp.height * 0.85));
			zCCW.setLayoutParams(rot1);

			RelativeLayout.LayoutParams rot2 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rot2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			rot2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rot2.setMargins(0, 0, 0, (int)(dpadlp.height * 0.85));
			zCW.setLayoutParams(rot2);

			RelativeLayout.LayoutParams rot3 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rot3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			rot3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The down button is moved right by 0.8 of a button and up by half a button, between
			// and beside the two rotate buttons.
			rot3.setMargins((int) (buttonSize * 0.8), 0, 0, (int)((buttonSize / 2) + (dpadlp.height * 0.85)));
			downOneLevel.setLayoutParams(rot3);

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(controlWidth - padding*2, (int) (72 * ((controlWidth - padding) / 387f)));
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lp1.setMargins(0, padding, 0, 0);
			pointsLayout.setLayoutParams(lp1);
			pointsParams = new LinearLayout.LayoutParams((lp1.width - padding*2) / 9, LinearLayout.LayoutParams.FILL_PARENT);

			// The chain label height keeps 72/258 of its width in both long-screen branches.
			RelativeLayout.LayoutParams chainTextParams = new RelativeLayout.LayoutParams((int) (lp1.width * 0.4), (int) (72 * ((lp1.width * 0.4) / 258f)));
			chainTextParams.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			RelativeLayout.LayoutParams chainTextXParams = new RelativeLayout.LayoutParams((int) (43f * (chainTextParams.height / 72f)), chainTextParams.height);
			chainTextXParams.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextXParams.addRule(RelativeLayout.RIGHT_OF, chainText.getId());
			chainTextX.setLayoutParams(chainTextXParams);
			RelativeLayout.LayoutParams chainTextIntParams0 = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextIntParams0.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextIntParams0.addRule(RelativeLayout.RIGHT_OF, chainTextX.getId());
			chainTextInt[0].setLayoutParams(chainTextIntParams0);
			RelativeLayout.LayoutParams chainTextIntParams1 = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextIntParams1.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextIntParams1.addRule(RelativeLayout.RIGHT_OF, chainTextInt[0].getId());
			chainTextInt[1].setLayoutParams(chainTextIntParams1);
			RelativeLayout.LayoutParams chainTextDotParams = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextDotParams.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextDotParams.addRule(RelativeLayout.RIGHT_OF, chainTextInt[1].getId());
			chainTextDot.setLayoutParams(chainTextDotParams);
			RelativeLayout.LayoutParams chainTextIntParams2 = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextIntParams2.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextIntParams2.addRule(RelativeLayout.RIGHT_OF, chainTextDot.getId());
			chainTextInt[2].setLayoutParams(chainTextIntParams2);
			chainTextParams.setMargins((controlWidth - (chainTextParams.width + chainTextXParams.width * 5)) / 2, 0, 0, 0);
			chainText.setLayoutParams(chainTextParams);

			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			// The line destroyer buttons sit at the bottom, shifted right by 85 percent of the pad
			// height, so they overlap its right edge.
			lp3.setMargins((int) (dpadlp.height * 0.85), 0, 0, 0);
			lineDestroyerButton0.setLayoutParams(lp3);
			lineDestroyerButton1.setLayoutParams(lp3);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(buttonSize / 2, (int) (buttonSize / 1.5));
			lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			// The count image starts at 85 percent of the button width, past the buttons' left
			// margin.
			lp2.setMargins(lp3.leftMargin + (int) (lp3.width * 0.85), 0, 0, 0);
			lineDestroyerCount.setLayoutParams(lp2);

			RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			lp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			// The centre grid button shares the left margin of the line destroyer buttons and sits
			// above them.
			lp4.setMargins(lp3.leftMargin, 0, 0, (int) (dpadlp.height *0.925 - (buttonSize*0.8) ));
			centerGrid.setLayoutParams(lp4);
		}
		else {
			// For 800 by 480 at density 1.5 the panel is 320 px and the padding 6 px, so buttons
			// are (int) (308 / 2.5) = 123 px and the pad 246 px.
			int buttonSize = (int) ((controlWidth-padding*2)/2.5);

			RelativeLayout.LayoutParams dpadlp = new RelativeLayout.LayoutParams(buttonSize*2, buttonSize*2);
			dpadlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			dpadlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			dpadButton.setLayoutParams(dpadlp);

			RelativeLayout.LayoutParams rot1 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rot1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rot1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The right column stacks clockwise at the bottom, counter-clockwise at (123 / 4) * 3
			// = 90 px and down-one-level at 180 px.
			rot1.setMargins(0, 0, 0,(buttonSize)/4*3);
			zCCW.setLayoutParams(rot1);

			RelativeLayout.LayoutParams rot2 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rot2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rot2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			zCW.setLayoutParams(rot2);

			RelativeLayout.LayoutParams rot3 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			rot3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rot3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rot3.setMargins(0, 0, 0, (buttonSize)/4*3*2);
			downOneLevel.setLayoutParams(rot3);

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(controlWidth -padding*2, (int) (72 * ((controlWidth - padding) / 387f)));
			lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			lp1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lp1.setMargins(0, padding, 0, 0);
			pointsLayout.setLayoutParams(lp1);
			pointsParams = new LinearLayout.LayoutParams(lp1.width / 9, LinearLayout.LayoutParams.FILL_PARENT);

			RelativeLayout.LayoutParams chainTextParams = new RelativeLayout.LayoutParams((int) (lp1.width * 0.4), (int) (72 * ((lp1.width * 0.4) / 258f)));
			chainTextParams.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			RelativeLayout.LayoutParams chainTextXParams = new RelativeLayout.LayoutParams((int) (43f * (chainTextParams.height / 72f)), chainTextParams.height);
			chainTextXParams.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextXParams.addRule(RelativeLayout.RIGHT_OF, chainText.getId());
			chainTextX.setLayoutParams(chainTextXParams);
			RelativeLayout.LayoutParams chainTextIntParams0 = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextIntParams0.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextIntParams0.addRule(RelativeLayout.RIGHT_OF, chainTextX.getId());
			chainTextInt[0].setLayoutParams(chainTextIntParams0);
			RelativeLayout.LayoutParams chainTextIntParams1 = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextIntParams1.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextIntParams1.addRule(RelativeLayout.RIGHT_OF, chainTextInt[0].getId());
			chainTextInt[1].setLayoutParams(chainTextIntParams1);
			RelativeLayout.LayoutParams chainTextDotParams = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextDotParams.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextDotParams.addRule(RelativeLayout.RIGHT_OF, chainTextInt[1].getId());
			chainTextDot.setLayoutParams(chainTextDotParams);
			RelativeLayout.LayoutParams chainTextIntParams2 = new RelativeLayout.LayoutParams(chainTextXParams.width, chainTextXParams.height);
			chainTextIntParams2.addRule(RelativeLayout.BELOW, pointsLayout.getId());
			chainTextIntParams2.addRule(RelativeLayout.RIGHT_OF, chainTextDot.getId());
			chainTextInt[2].setLayoutParams(chainTextIntParams2);
			chainTextParams.setMargins((controlWidth - (chainTextParams.width + chainTextXParams.width * 5)) / 2, 0, 0, 0);
			chainText.setLayoutParams(chainTextParams);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(buttonSize / 2, (int) (buttonSize / 1.5));
			lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			// Placing the count left of button 0 depends on the id 110 set above.
			lp2.addRule(RelativeLayout.LEFT_OF, lineDestroyerButton0.getId());
			lp2.setMargins(0, 0, 0, (buttonSize)/4*3*3);
			lineDestroyerCount.setLayoutParams(lp2);

			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			// The line destroyer row sits (buttonSize / 4) * 9 above the bottom, for example 270
			// px for 123 px buttons.
			lp3.setMargins(0, 0, 0, (buttonSize)/4*3*3);
			lineDestroyerButton0.setLayoutParams(lp3);
			lineDestroyerButton1.setLayoutParams(lp3);

			RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
			lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp4.setMargins(0, 0, 0, (buttonSize)/4*3*3);
			centerGrid.setLayoutParams(lp4);
		}
		pointsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		// The loop variable x hides the grid field x only inside this loop.
		for (int x = 0; x < 9; x++) {
			points[x] = new ImageView(this);
			points[x].setImageResource(R.drawable.number_green);
			// The nine digit views are created once here; setPoints later changes only their image
			// levels.
			pointsLayout.addView(points[x], x, pointsParams);
		}

		controls.addView(dpadButton);
		controls.addView(zCW);
		controls.addView(zCCW);
		controls.addView(pointsLayout);
		controls.addView(chainText);
		controls.addView(lineDestroyerCount);
		controls.addView(lineDestroyerButton0);
		// Button 1 is added after button 0 at the same position, so it is drawn on top of it.
		controls.addView(lineDestroyerButton1);
		controls.addView(centerGrid);
		controls.addView(downOneLevel);
		controls.addView(chainTextX);
		controls.addView(chainTextInt[0]);
		controls.addView(chainTextInt[1]);
		controls.addView(chainTextDot);
		controls.addView(chainTextInt[2]);

		// ADD CONTROLS TO TOTAL
		total.addView(controls);

		// Posted to messageHandler, so it runs on the UI thread. It adds the GL view, loads the
		// settings, shows the layout and starts the game thread, and only then marks the activity
		// ready for messages.
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				// GLSurfaceView
				RelativeLayout.LayoutParams paramsForGLS = new RelativeLayout.LayoutParams(heightInPixels, heightInPixels);
				paramsForGLS.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				gls = new GLSurfaceView(activity);
				gls.setLayoutParams(paramsForGLS);
				// Asks the GL view for a configuration with a depth buffer.
				gls.setEGLConfigChooser(true);
				gls.setRenderer(renderer);
				total.addView(gls);
				// Settings are loaded before the game thread starts, so key codes, sensitivity and
				// glasses are set before the first input arrives.
				loadSettings();
				setContentView(total);
				gt.start();
				activityReady = true;
			}
		};
		// The game appears at least 750 ms after the activity object was created: if setup took
		// 300 ms, the delay is 450 ms; if it took longer, the delay is 0.
		long delay = Math.max(750-(System.currentTimeMillis()-startUpTime), 0);
		if (paidVersion) {
			messageHandler.postDelayed(r, delay);
		}
		else {
			// The free version shows a second waiting screen at 5 s and starts the game at 10 s
			// plus the same delay.
			Runnable showSecondScreen = new Runnable() {
				@Override
				public void run() {
					setContentView(R.layout.spam_screen_two);
				}
			};
			messageHandler.postDelayed(showSecondScreen, Math.max((5000),0));
			messageHandler.postDelayed(r, 10000 + delay);
		}

	}

	/**
	 * Wires the block controls on the UI thread; gls and the buttons must already exist, so this
	 * works only after the setup runnable has run.
	 */
	public void setCurrentBlockRelatedListeners() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The gesture detector is created before the GL view's touch listener is attached,
				// because that listener feeds every event to gd.
				gd = new GestureDetector(activity, new MyGestureDetector(activity));
				// Long presses are disabled, so a finger held still produces no long-press
				// gesture.
				gd.setIsLongpressEnabled(false);
				gls.setOnTouchListener(toucher);
				dpadButton.setOnTouchListener(dpadClicker);
				zCW.setOnClickListener(zCWClicker);
				zCCW.setOnClickListener(zCCWClicker);
				downOneLevel.setOnClickListener(downOneLevelClicker);
				centerGrid.setOnClickListener(centerGridClicker);
				lineDestroyerButton0.setOnClickListener(lineDestroyClicker);
				lineDestroyerButton1.setOnClickListener(lineDestroyClicker);
			}
		});
	}

	// ////////////////////////////////
	// CLICKERS
	// ////////////////////////////////
	private DialogInterface.OnClickListener buyappClicker = new DialogInterface.OnClickListener() {
		// Shared by the play-time-over dialog (positive and negative) and the stereo dialog
		// (positive and neutral).
		public void onClick(final DialogInterface dialog, final int which) {
			// Neutral only closes the stereo dialog and leaves the game as it was.
			switch (which) {
				case Dialog.BUTTON_NEUTRAL:
					dialog.dismiss();
					break;
				case Dialog.BUTTON_POSITIVE:
					final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://search?q=pname:nl.cynorex.games.blockem3d.paid"));
					startActivity(marketIntent);
					// The stereo dialog leaves the running game as it was; once play time is
					// over, the game-over dialog follows, as Negative shows it.
					if (gt.isAlive()) break;
				case Dialog.BUTTON_NEGATIVE:
					showDialog(DIALOG_GAMEOVER);
					break;
			}
		}
	};

	/**
	 * Only the positive button is handled: it records the stop and finishes the activity.
	 */
	private DialogInterface.OnClickListener confirmQuitClicker = new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int which) {
			switch (which) {
				case Dialog.BUTTON_POSITIVE:
					tracker.trackPageView("/inGame/userStopped");
					finish();
					break;
				case Dialog.BUTTON_NEUTRAL:
					dialog.dismiss();
					break;
			}
		}
	};

	/**
	 * Shared by the game-over, submit-success and submit-fail dialogs.
	 */
	private DialogInterface.OnClickListener gameOverClicker = new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int which) {
			switch (which) {
				case Dialog.BUTTON_POSITIVE: {
					// hand the score over to the submit activity
					Intent i = new Intent(activity.getApplicationContext(), ActivitySubmit.class);
					i.putExtra("points", finalPoints);
					char[] currentDifficulty;
					// Any level without its own case, including -1 for a missing extra, is sent as
					// EASY.
					switch (difficultyLevel) {
						case LEVEL_EASY:
							currentDifficulty = "EASY".toCharArray();
							break;
						case LEVEL_MEDIUM:
							currentDifficulty = "MEDIUM".toCharArray();
							break;
						case LEVEL_HARD:
							currentDifficulty = "HARD".toCharArray();
							break;
						case LEVEL_IMPOSSIBLE:
							currentDifficulty = "IMPOSSIBLE".toCharArray();
							break;
						default:
							currentDifficulty = "EASY".toCharArray();
					}
					i.putExtra("difficulty", currentDifficulty);
					startActivityForResult(i, ACTIVITYSUBMIT_IDENTIFIER);
					dialog.dismiss();
					break;
				}
				case Dialog.BUTTON_NEGATIVE:
					finish();
					break;
				case Dialog.BUTTON_NEUTRAL:
					// Replay starts this activity again with the same intent, so it keeps the same
					// dimensions, level and paid flag; finishing this one runs onDestroy, which
					// stops the old game thread.
					activity.startActivity(activity.getIntent());
					finish();
					break;
			}
		}
	};

	/**
	 * Opens the glasses calibration screen from the stereo sidebar; its result code picks the
	 * glasses colours in onActivityResult.
	 */
	private View.OnClickListener calibrateActivityClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(activity.getApplicationContext(), ActivityCalibrate.class);
			startActivityForResult(i, ACTIVITY_CALIBRATE);
		}
	};

	/**
	 * Last depth chosen on the seek bar, from 0 to 0.25.
	 */
	float stereoOffset = 0f;
	private View.OnClickListener calibrateDoneClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			// Saved as "stereo_depth", the key createCalibrationConfigSideBar reads when it sets
			// the seek bar.
			editor.putFloat("stereo_depth", stereoOffset).commit();
			// Replaces the sidebar at index 0 with the controls panel again, leaving the GL view
			// in place.
			total.removeViewAt(0);
			total.addView(controls,0);
		}
	};

	/*
	 * MENU-HANDLING
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.game_menu, menu);
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Pairs with onPrepareOptionsMenu: preparing the menu pauses the game and closing it
		// resumes it.
		super.onOptionsMenuClosed(menu);
		pauseToggle();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called each time the menu is about to show, so opening the menu flips pause once and
		// closing it flips it back.
		pauseToggle();

		// The depth adjustment entry is offered only while stereo drawing is on.
		if (renderer.isStereoEnabled()) {
			menu.findItem(R.id.menu_stereoadjust).setVisible(true);
		}
		else {
			menu.findItem(R.id.menu_stereoadjust).setVisible(false);
		}
		return true;
	}

	/**
	 * Time of the last return from the settings screen; -1 means there has been none.
	 */
	private long timeSinceReturnFromSettings = -1;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_settings: {
				Intent i = new Intent(activity.getApplicationContext(), ActivitySettings.class);
				// When the settings screen returns, onActivityResult reloads the settings.
				startActivityForResult(i, ACTIVITYSETTINGS_IDENTIFIER);
				return true;
			}
			case R.id.menu_stereo: {
				// In the free version stereo is refused with a dialog that links to the store.
				if (!paidVersion) {
					showDialog(DIALOG_STEREO_NOTPAIDVERSION);
				}
				else {
					renderer.enableStereoScope();
				}
				return true;
			}
			case R.id.menu_stereoadjust:
				// The calibration sidebar takes the panel's place at index 0 until its done button
				// restores the panel.
				total.removeViewAt(0);
				total.addView(createCalibrationConfigSideBar(),0);
				return true;
		}
		return false;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Every dialog starts from the same builder with the app name as title; the switch adds
		// the buttons and message.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.app_name);

		switch (id) {
			case DIALOG_GAMEOVER:
				tracker.trackPageView("/inGame/gameover");
				builder.setCancelable(false);

				builder.setNeutralButton(R.string.replay, gameOverClicker);
				builder.setNegativeButton(R.string.backToMenu, gameOverClicker);

				// A new personal best is a score above the best stored before this game; the
				// submit button appears only if that score is also above 100.
				if (finalPoints > personalBest) {
					builder.setMessage(String.format("%s %d\n%s", getString(R.string.score_text), finalPoints, getString(R.string.score_text_newpersonalbest)));

					if (finalPoints > 100) {
						builder.setPositiveButton(R.string.submit_score, gameOverClicker);
					}
				}
				else {
					builder.setMessage(String.format("%s %d\n%s %d", getString(R.string.score_text), finalPoints, getString(R.string.score_text_personalbest),
							personalBest));
				}

				break;
			case DIALOG_SUBMITSUCCESS:
				tracker.trackPageView("/inGame/SubmittedSuccesfully");
				builder.setCancelable(false);
				builder.setNeutralButton(R.string.replay, gameOverClicker);
				builder.setNegativeButton(R.string.backToMenu, gameOverClicker);
				StringBuffer sb = new StringBuffer(getString(R.string.score_submitsuccess));
				sb.append('\n');
				// The success message lists each line of submitReturn, which must hold the
				// submission result before this dialog is shown.
				for (int i = 0; i < submitReturn.length; i++) {
					sb.append(submitReturn[i]);
					sb.append('\n');
				}
				builder.setMessage(sb.toString());
				break;
			case DIALOG_SUBMITFAIL:
				builder.setCancelable(false);
				// A failed submission offers to submit again as well as replay or return to the
				// menu.
				builder.setPositiveButton(R.string.submit_score, gameOverClicker);
				builder.setNeutralButton(R.string.replay, gameOverClicker);
				builder.setNegativeButton(R.string.backToMenu, gameOverClicker);
				builder.setMessage(R.string.score_connectionfail);
				break;
			case DIALOG_PLAYTIMEOVER:
				builder.setCancelable(false);
				builder.setMessage(R.string.playtimeover);
				// After play time is over, the positive button opens the store and the negative
				// one shows the game-over dialog through buyappClicker.
				builder.setPositiveButton(R.string.marketlink, buyappClicker);
				builder.setNegativeButton(R.string.viewhs, buyappClicker);
				break;
			case DIALOG_CONFIRM_EXIT:
				builder.setCancelable(true);
				builder.setPositiveButton(android.R.string.ok, confirmQuitClicker);
				builder.setNegativeButton(android.R.string.cancel, confirmQuitClicker);
				builder.setMessage(R.string.confirmQuitMessage);
				break;
			// Falls into the default case, which only breaks.
			case DIALOG_STEREO_NOTPAIDVERSION:
				builder.setCancelable(true);
				builder.setMessage(R.string.stereo_notpaid);
				builder.setPositiveButton(R.string.marketlink, buyappClicker);
				builder.setNeutralButton(R.string.back, buyappClicker);
			default:
				break;
		}

		return builder.create();
	}

	/**
	 * Builds the stereo depth sidebar the same size as the controls panel: glasses picture at the
	 * top, calibrate button in the centre, and a seek bar with a done button at the bottom.
	 */
	private RelativeLayout createCalibrationConfigSideBar() {
		RelativeLayout rl = new RelativeLayout(this);
		rl.setLayoutParams(new ViewGroup.LayoutParams(widthInPixels - heightInPixels,heightInPixels));
		rl.setBackgroundResource(R.drawable.bg);
		// Twice the panel's bottom padding, used on all four sides.
		int padding = controls.getPaddingBottom()*2;// because it is the inner; we want outer padding
		rl.setPadding(padding,padding,padding,padding);

		// The sidebar's images and buttons are 90 percent of the panel width.
		int width = (int) ((widthInPixels-heightInPixels)*0.9);

		ImageView glasses = new ImageView(this);
		glasses.setImageResource(R.drawable.three_d_glasses);
		// These ids only need to be distinct inside this new layout, where the ABOVE rules use
		// them.
		glasses.setId(0);
		glasses.setScaleType(ScaleType.FIT_CENTER);

		// The picture height keeps 143/369 of its width; the other images and buttons below also
		// keep their own fixed ratios.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width,(int) ((width/369d)*143));
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		Button calibrateButton = new Button(this);
		calibrateButton.setBackgroundResource(R.drawable.calibrate_button);
		calibrateButton.setId(1);
		calibrateButton.setOnClickListener(calibrateActivityClicker);

		RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(width,(int) ((width/379d)*117));
		buttonLP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		ImageView text1 = new ImageView(this);
		text1.setBackgroundResource(R.drawable.calibrate_config_text_one);
		text1.setScaleType(ScaleType.FIT_CENTER);
		text1.setId(3);

		RelativeLayout.LayoutParams text1LP= new RelativeLayout.LayoutParams(width,(int) ((width/386d)*91));
		text1LP.addRule(RelativeLayout.ABOVE, calibrateButton.getId());
		text1LP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		Button doneButton = new Button(this);
		doneButton.setBackgroundResource(R.drawable.calibrate_button_done);
		doneButton.setId(2);
		doneButton.setOnClickListener(calibrateDoneClicker);

		RelativeLayout.LayoutParams buttonDoneLP = new RelativeLayout.LayoutParams(width,(int) ((width/379d)*117));
		buttonDoneLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		buttonDoneLP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		SeekBar sb = new SeekBar(this);
		sb.setId(4);
		sb.setPadding(padding, padding, padding, padding);
		sb.setOnSeekBarChangeListener(this);
		// The seek bar runs from 0 to 25 and shows 100 times the saved depth: the default 0.20
		// gives 20.
		sb.setMax(25);
		float progress = PreferenceManager.getDefaultSharedPreferences(this).getFloat("stereo_depth", 0.20f);
		sb.setProgress((int)(100*progress));

		RelativeLayout.LayoutParams sbLP= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		sbLP.addRule(RelativeLayout.ABOVE, doneButton.getId());

		ImageView text2 = new ImageView(this);
		text2.setBackgroundResource(R.drawable.calibrate_config_text_two);
		text2.setId(5);
		text2.setScaleType(ScaleType.FIT_CENTER);

		RelativeLayout.LayoutParams text2LP= new RelativeLayout.LayoutParams(width,(int) ((width/386d)*32));
		text2LP.addRule(RelativeLayout.ABOVE, sb.getId());
		text2LP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);


		rl.addView(glasses,rlp);
		rl.addView(text1,text1LP);
		rl.addView(calibrateButton,buttonLP);
		rl.addView(doneButton,buttonDoneLP);
		rl.addView(sb,sbLP);
		rl.addView(text2,text2LP);
		return rl;
	}

	/**
	 * Progress is divided by 100, so 20 gives a depth of 0.2; the renderer gets the new depth at
	 * once, and the done button saves it.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		if (renderer != null) {
			stereoOffset = progress/100f;
			renderer.setStereoOffset(stereoOffset);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/** Toggles pausing of the game thread. */
	private void pauseToggle() {
		// Each call flips the state, so calls must come in pairs, as the menu prepare and close
		// callbacks make them.
		pause = !pause;
		if (pause) {
			gt.threadPause();
		}
		else {
			gt.threadResume(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// A cancelled submit screen brings back the game-over dialog; any other result does
			// nothing here.
			case ACTIVITYSUBMIT_IDENTIFIER:
				// A cancelled submit screen brings back the game-over dialog.
				if (resultCode == RESULT_CANCELED) {
					showDialog(DIALOG_GAMEOVER);
				}
				break;
			case ACTIVITYSETTINGS_IDENTIFIER:
				// The time is recorded so that onKeyDown ignores Back for three seconds after
				// returning from the settings.
				timeSinceReturnFromSettings = System.currentTimeMillis();
				loadSettings();
				break;
			case ACTIVITY_CALIBRATE:
				// Each success code sets one pair of glasses colours. Any other code leaves the
				// renderer as it was.
				switch (resultCode) {
					case ActivityCalibrate.SUCCESS_REDCYAN:
						renderer.setGlasses(OpenGLRenderer.RED,OpenGLRenderer.CYAN);
						break;
					case ActivityCalibrate.SUCCESS_REDGREEN:
						renderer.setGlasses(OpenGLRenderer.RED,OpenGLRenderer.GREEN);
						break;
					case ActivityCalibrate.SUCCESS_REDBLUE:
						renderer.setGlasses(OpenGLRenderer.RED,OpenGLRenderer.BLUE);
						break;
					case ActivityCalibrate.SUCCESS_GREENMAGENTA:
						renderer.setGlasses(OpenGLRenderer.GREEN,OpenGLRenderer.MAGENTA);
						break;
				}
				break;
		}
	}

	/**
	 * Reads all settings into fields and the renderer; it needs the renderer, dpadButton,
	 * heightInPixels and y, so it is called only from the setup runnable and after the settings
	 * screen.
	 */
	private void loadSettings() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		if (sharedPref.getBoolean("vibo", true)) {
			vibo = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		else {
			vibo = null;
		}

		// List preferences are stored as strings and parsed here; a value that is not a number
		// makes parseInt throw.
		control = Integer.parseInt(sharedPref.getString("controls_screen", "" + CONTROL_SCREEN_RELATIVE_FOLLOW_FINGER));
		trackball = Integer.parseInt(sharedPref.getString("controls_trackball", "" + CONTROL_TRACKBALL_MOVE_BLOCK));
		// Colour indices for the left and right glasses, defaulting to 0 and 1.
		int left = Integer.parseInt(sharedPref.getString("stereo_left", "0"));
		int right = Integer.parseInt(sharedPref.getString("stereo_right", "1"));
		renderer.setGlasses(left,right);
		renderer.enableSemiGridAntiAlias(sharedPref.getBoolean("performance_smoothgrid", true));
		renderer.enableLighting(sharedPref.getBoolean("performance_lighting", false));
		// Key slots default to 12 and each is stored under "keys_Codekey" plus its index, with
		// KEYCODE_UNKNOWN when unset; onKeyDown maps slot numbers to actions.
		int keyLength = sharedPref.getInt("keys_length", 12);
		keyCodes = new int[keyLength];
		for (int i = 0; i < keyLength; i++) {
			keyCodes[i] = sharedPref.getInt("keys_Codekey" + i, KeyEvent.KEYCODE_UNKNOWN);
		}
		dpad = Integer.parseInt(sharedPref.getString("controls_dpad", "" + CONTROL_DPAD_ROTATE));
		if (dpad == CONTROL_DPAD_ROTATE) {
			dpadButton.setBackgroundResource(R.drawable.dpad_rotate);
		}
		else {
			dpadButton.setBackgroundResource(R.drawable.dpad_move);
		}

		// The stored value is divided by 30 and raised to at least 1.0: the default 15 gives 0.5,
		// which becomes 1.0, and 45 gives 1.5.
		sensitivityFactor = sharedPref.getInt("controls_touch_sensitivity", 15) / 30f;
		sensitivityFactor = Math.max(sensitivityFactor, 1.0f);
		// The absolute factor runs from 1 to 4: the default 1 gives 74 / 75 * 3 + 1, about 3.96.
		float sensitivityFactorAbsolute = (75 - sharedPref.getInt("controls_touch_sensitivity_abs", 1)) / 75f * 3 + 1.0f;
		// Pixels per grid cell along the screen height: 480 px over 10 cells gives 48.
		blockSize = (float) heightInPixels / (float) y;
		blockSizeSensitive = blockSize * sensitivityFactor;
		// With 48 px cells and a factor of 3.96, each cell spans about 12.1 px of finger movement
		// in absolute mode.
		scaledBlockSize = blockSize / sensitivityFactorAbsolute;
		// The absolute area is centred: (480 - 480 / 3.96) / 2 is about 179 px cut from each side,
		// leaving a band of about 121 px.
		offsetAbsoluteMovement = (heightInPixels - (heightInPixels / sensitivityFactorAbsolute)) / 2;
	}

	/**
	 * Returns the handler whose messages handleMessage applies; runnables posted to it run on the
	 * UI thread.
	 */
	public Handler getHandler() {
		return messageHandler;
	}

	@Override
	/**
	 * Back asks to quit; other keys are looked up in the configured key codes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always asks before quitting and is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Within three seconds of returning from the settings, Back is ignored instead of
			// opening the exit dialog.
			if (timeSinceReturnFromSettings == -1 || System.currentTimeMillis()-timeSinceReturnFromSettings > 3000) {
				showDialog(DIALOG_CONFIRM_EXIT);
			}
			return true;
		}
		else if (!pause && keyCodes != null){
			boolean vibrate = true;
			int i=0;
			// i stops at the first slot holding this key code; with no match it ends at
			// keyCodes.length, which for the default 12 reaches the default case.
			for (; i < keyCodes.length; i++) {
				if (keyCode == keyCodes[i]) {
					break;
				}
			}
			// Slots 0 to 3 move left, right, up and down, 4 drops the block, and slots 5 to 10
			// rotate about X, Y and Z in the two directions.
			switch (i) {
				case 0:
					gt.moveCurrentBlockLeft();
					break;
				case 1:
					gt.moveCurrentBlockRight();
					break;
				case 2:
					gt.moveCurrentBlockUp();
					break;
				case 3:
					gt.moveCurrentBlockDown();
					break;
				case 4:
					gt.dropCurrentBlock();
					break;
				case 5:
					gt.rotateXCurrentBlock(true);
					break;
				case 6:
					gt.rotateXCurrentBlock(false);
					break;
				case 7:
					gt.rotateYCurrentBlock(true);
					break;
				case 8:
					gt.rotateYCurrentBlock(false);
					break;
				case 9:
					gt.rotateZCurrentBlock(true);
					break;
				case 10:
					gt.rotateZCurrentBlock(false);
					break;
				default:
					vibrate = false;
					break;
			}
			// A handled key vibrates and is consumed; other keys go to the default handling.
			if (vibrate) {
				if (vibo != null) {
					vibo.vibrate(vibratorTime);
				}
				return true;
			}
			else {
				return super.onKeyDown(keyCode, event);
			}
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent e) {
		// Trackball input is ignored until the game thread is ready and while paused, but the
		// event is still consumed.
		if (gt != null && gt.threadReady() && !pause) {
			// At most one action per second; events within that second are consumed without
			// effect.
			if ((System.currentTimeMillis() - lastRotate < 1000)) {
				return true;
			}
			lastRotate = System.currentTimeMillis();

			// Horizontal movement is tested first, so a diagonal roll acts only on X.
			if (e.getX() > 0) {
				if (trackball == CONTROL_TRACKBALL_ROTATE_BLOCK) {
					if (vibo != null) {
						vibo.vibrate(vibratorTime);
					}
					gt.rotateYCurrentBlock(false);
				}
				else if (trackball == CONTROL_TRACKBALL_MOVE_BLOCK) {
					if (vibo != null) {
						vibo.vibrate(vibratorTime);
					}
					gt.moveCurrentBlockRight();
				}
			}
			else if (e.getX() < 0) {
				if (trackball == CONTROL_TRACKBALL_ROTATE_BLOCK) {
					if (vibo != null) {
						vibo.vibrate(vibratorTime);
					}
					gt.rotateYCurrentBlock(true);
				}
				else if (trackball == CONTROL_TRACKBALL_MOVE_BLOCK) {
					if (vibo != null) {
						vibo.vibrate(vibratorTime);
					}
					gt.moveCurrentBlockLeft();
				}
			}
			else if (e.getY() > 0) {
				if (trackball == CONTROL_TRACKBALL_ROTATE_BLOCK) {
					if (vibo != null) {
						vibo.vibrate(vibratorTime);
					}
					gt.rotateXCurrentBlock(false);
				}
				else if (trackball == CONTROL_TRACKBALL_MOVE_BLOCK) {
					if (vibo != null) {
						vibo.vibrate(vibratorTime);
					}
					gt.moveCurrentBlockDown();
				}
			}
			else if (e.getY() < 0) {
				if (trackball == CONTROL_TRACKBALL_ROTATE_BLOCK) {
					if (vibo != null) {
						vibo.vibrate(vibratorTime);
					}
					gt.rotateXCurrentBlock(true);
				}
				else if (trackball == CONTROL_TRACKBALL_MOVE_BLOCK) {
					if (vibo != null) {
						vibo.vibrate(vibratorTime);
					}
					gt.moveCurrentBlockUp();
				}
			}
			else if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if (vibo != null) {
					vibo.vibrate(vibratorTime);
				}
				gt.moveCurrentBlockDownOneLayer();
			}
		}
		return true;
	}

	/*
	 * ROTATION STUFF
	 */

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Tilt is ignored while paused and before the renderer exists.
		if (renderer != null && !pause) {

			long currentTime = System.currentTimeMillis();
			switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					// Each sensor keeps at most one reading per 40 ms; faster events are dropped.
					if (currentTime - lastUpdateAcc > 40) {
						lastUpdateAcc = currentTime;
						accVal = new float[3];
						accVal[0] = event.values[0];
						accVal[1] = event.values[1];
						accVal[2] = event.values[2];
					}
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					if (currentTime - lastUpdateMag > 40) {
						lastUpdateMag = currentTime;
						magVal = new float[3];
						magVal[0] = event.values[0];
						magVal[1] = event.values[1];
						magVal[2] = event.values[2];
					}
					break;
			}
			// An orientation is computed only when a fresh reading of each sensor is present; both
			// are cleared afterwards, so the next update needs a new pair.
			if (accVal != null && magVal != null) {

				float[] R = new float[9];
				// Builds the rotation matrix from gravity and the magnetic field; the inclination
				// matrix is not requested.
				SensorManager.getRotationMatrix(R, null, accVal, magVal);
				accVal = null;
				magVal = null;
				float[] outR = new float[9];
				// Mapping X to X and Y to Y leaves the matrix unchanged, so outR equals R.
				SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);
				float[] values = new float[3];
				// values receives azimuth, pitch and roll in radians.
				SensorManager.getOrientation(outR, values);
				// Pitch and roll are turned into degrees, shifted by 180 and halved: a flat device
				// with pitch 0 gives -90, and a pitch of 90 degrees gives -45.
				renderer.setMatrixTranslation((float) ((values[1] * 180f / Math.PI - 180) / 2), (float) ((values[2] * 180f / Math.PI - 180) / 2));
			}
		}
	}

	/*
	 * EXTRA STUFF
	 */
	private ImageView[] points = new ImageView[9];
	/**
	 * Shows the line destroyer count as its image level.
	 */
	private ImageView lineDestroyerCount;
	/**
	 * Chain bonus digits: two before the dot, one after.
	 */
	private ImageView[] chainTextInt = new ImageView[3];
	/**
	 * Fills the nine digits from the right by taking the number modulo 10: 1234 gives
	 * 0,0,0,0,0,1,2,3,4. Digits above nine places are dropped, and each view receives its digit as
	 * its image level.
	 */
	public void setPoints(int points) {
		// converts points into individual images
		for (int i = this.points.length - 1; i >= 0; i--) {
			int digit = points % 10;
			points = points / 10;
			this.points[i].setImageLevel(digit);
		}
	}

	/**
	 * False until the setup runnable has shown the game; handleMessage ignores messages before
	 * then.
	 */
	private boolean activityReady = false;
	/**
	 * blockSize is pixels per cell along the screen height, and blockSizeSensitive is that times
	 * sensitivityFactor, the distance a finger must move for one step in relative mode.
	 */
	private float blockSize = 1f;
	private float blockSizeSensitive = 1f;

	@Override
	public boolean handleMessage(Message msg) {
		// Messages that arrive before the game is on screen are not handled.
		if (!activityReady) {
			return false;
		}
		switch (msg.what) {
			case MESSAGE_LOSER:
				// The final score is stored and the local top ten updated before the dialog reads
				// both values.
				finalPoints = msg.arg1;
				personalBest = updateLocalHighScores(finalPoints);
				showDialog(DIALOG_GAMEOVER);
				break;
			case MESSAGE_PLAYTIMEOVER:
				finalPoints = msg.arg1;
				personalBest = updateLocalHighScores(finalPoints);
				showDialog(DIALOG_PLAYTIMEOVER);
				// The play-time-over dialog is shown, but false is returned for this message.
				return false;
			case MESSAGE_POINTS_UPDATE:
				setPoints(msg.arg1);
				break;
			case MESSAGE_LINE_DESTROYER_PROGRESS_COUNTERUPDATE:
				// The two levels always add up to 10000: progress 0 gives 7500 and 2500, and
				// progress 5000 gives 2500 and 7500.
				int newLevelEmpty = 7500-msg.arg2;
				int newLevelFilling = msg.arg2 + 2500;
				lineDestroyerImage.setLevel(newLevelEmpty);
				lineDestroyerImageFilling.setLevel(newLevelFilling);
				lineDestroyerImageGray.setLevel(newLevelEmpty);
				lineDestroyerImageGrayFilling.setLevel(newLevelFilling);
			// The progress case falls through to here, so arg1 also updates the count and the
			// button images.
			case MESSAGE_LINE_DESTROYER_COUNTERUPDATE:
				lineDestroyerCount.setImageLevel(msg.arg1);
				// The images change only when the count crosses zero: from 0 to a positive count
				// the gauge turns coloured, and back to 0 it turns gray.
				if (lineDestroyerCounter == 0 && msg.arg1 > 0) {
					lineDestroyerButton0.setBackgroundDrawable(lineDestroyerImage);
					lineDestroyerButton1.setBackgroundDrawable(lineDestroyerImageFilling);
				}
				else if (lineDestroyerCounter > 0 && msg.arg1 == 0) {
					lineDestroyerButton0.setBackgroundDrawable(lineDestroyerImageGray);
					lineDestroyerButton1.setBackgroundDrawable(lineDestroyerImageGrayFilling);
				}
				lineDestroyerCounter = msg.arg1;
				break;
			case MESSAGE_CHAINBONUS:
				// pad the bonus to two digits before and one after the dot
				String bonus = String.valueOf(msg.obj);
				int dotIndex = bonus.indexOf('.');
				if (dotIndex == 1) {
					bonus = "0" + bonus;
					dotIndex = bonus.indexOf('.');
				}
				else if (dotIndex == -1) {
					bonus = "0" + bonus + ".0";
					dotIndex = bonus.indexOf('.');
				}
				
				// Keeps two characters before the dot and one after: "12.25" becomes "12.2", and
				// "123.4" becomes "23.4".
				bonus = bonus.substring(Math.max(dotIndex - 2, 0),Math.min(dotIndex + 2, bonus.length()));
				chainTextInt[0].setImageLevel(Integer.parseInt(Character.toString(bonus.charAt(0))));
				chainTextInt[1].setImageLevel(Integer.parseInt(Character.toString(bonus.charAt(1))));
				// Index 2 is the dot, so index 3 is the first digit after it.
				chainTextInt[2].setImageLevel(Integer.parseInt(Character.toString(bonus.charAt(3))));
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Stores the new score in the local top ten of the current difficulty.
	 * @return the best score stored before this one
	 */
	private int updateLocalHighScores(int finalPnts) {
		// Scores are stored under the difficulty prefix plus index 0 to 9; a missing slot reads as
		// 0.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String prefix;
		switch (difficultyLevel) {
			case LEVEL_MEDIUM:
				prefix = "highscores_medium_";
				break;
			case LEVEL_HARD:
				prefix = "highscores_hard_";
				break;
			case LEVEL_IMPOSSIBLE:
				prefix = "highscores_impossible_";
				break;
			default:
				prefix = "highscores_easy_";
				break;
		}
		// Eleven slots: the ten stored scores plus the new one, so one score can be dropped after
		// sorting.
		int[] scores = new int[11];
		for (int i = 0; i < 10; i++) {
			scores[i] = sp.getInt(prefix + i, 0);
		}
		scores[10] = finalPnts;
		// The best is read from slot 0 before sorting; the writes below keep slot 0 the highest,
		// so this is the best before this game.
		int personalBest = scores[0];
		// Sorts ascending, so scores[0] is the lowest and is the one dropped.
		Arrays.sort(scores, 0, scores.length);
		SharedPreferences.Editor editor = sp.edit();
		// highest score gets index 0, the lowest one is dropped
		for (int i = 1; i < 11; i++) {
			// Slot 10 - i gets scores[i]: i = 1 writes the second lowest to slot 9, and i = 10
			// writes the highest to slot 0. With ten zeros and a new score of 500, slot 0 becomes
			// 500 and the method returns 0.
			editor.putInt(prefix + (scores.length - i - 1), scores[i]);
		}
		// Writes slot 0 again with the highest score and commits all the writes at once.
		editor.putInt(prefix + 0, scores[scores.length - 1]).commit();
		return personalBest;
	}

	/*
	 * STATIC CONTROL THE GRID STUFF
	 */

	private GestureDetector gd;

	/**
	 * Turns touches on the GL view into moves or rotations according to the control mode; the
	 * fields keep the drag anchor between events.
	 */
	private OnTouchListener toucher = new View.OnTouchListener() {
		private float xDistanceTotal = 0;
		private float yDistanceTotal = 0;
		// Finger position at which the next whole-block step is measured.
		private float oldX = 0, oldY = 0;

		// Applies signed step counts about the Y, X and Z axes, one call per step, with the sign
		// choosing the direction.
		private void rotate(int x, int y, int z) {
			// Vibrates once per call when the counts add up to a value other than zero.
			if (x + y + z != 0 && vibo != null) {
				vibo.vibrate(vibratorTime);
			}
			if (x > 0) {
				for (int i = 0; i < x; i++) {
					gt.rotateYCurrentBlock(true);
				}
			}
			else {
				for (int i = 0; i < -x; i++) {
					gt.rotateYCurrentBlock(false);
				}
			}
			if (y > 0) {
				for (int i = 0; i < y; i++) {
					gt.rotateXCurrentBlock(true);
				}
			}
			else {
				for (int i = 0; i < -y; i++) {
					gt.rotateXCurrentBlock(false);
				}
			}
			if (z > 0) {
				for (int i = 0; i < z; i++) {
					gt.rotateZCurrentBlock(true);
				}
			}
			else {
				for (int i = 0; i < -z; i++) {
					gt.rotateZCurrentBlock(false);
				}
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!pause) {
				switch (control) {
					case CONTROL_SCREEN_RELATIVE_FOLLOW_FINGER:
					case CONTROL_SCREEN_RELATIVE_FOLLOW_FINGER_ROTATE:
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// A new touch resets the anchor to the finger, so a drag never
								// continues from the previous one.
								xDistanceTotal = 0;
								yDistanceTotal = 0;
								oldX = event.getX();
								oldY = event.getY();
								break;
							default:
								// Every other action, including the finger lifting, measures the
								// distance from the anchor.
								xDistanceTotal = event.getX() - oldX;
								yDistanceTotal = event.getY() - oldY;
								// Distance is rounded to whole steps: with 48 px steps, a 70 px
								// drag gives round(1.46) = 1.
								int x = Math.round(xDistanceTotal / blockSizeSensitive);
								int y = Math.round(yDistanceTotal / blockSizeSensitive);
								if (control == CONTROL_SCREEN_RELATIVE_FOLLOW_FINGER) {
									gt.moveCurrentBlock(x, y);
								}
								else {
									rotate(x, y, 0);
								}
								// The anchor moves only by the steps taken, so in the example 22
								// px carries over into the next event.
								oldX += (x * blockSizeSensitive);
								oldY += (y * blockSizeSensitive);
								break;
						}
						break;
					case CONTROL_SCREEN_ABSOLUT_FOLLOW_FINGER:
						// Maps the finger position inside the central band to a cell: with a 179
						// px offset and 12.1 px cells, a touch at 240 px gives round(5.0) = 5.
						int absolutX = Math.round((event.getX() - offsetAbsoluteMovement) / scaledBlockSize);
						int absolutY = Math.round((event.getY() - offsetAbsoluteMovement) / scaledBlockSize);
						// x and y here are the grid dimension fields, so the target is limited to
						// the range from minus to plus that dimension.
						absolutX = Math.max(Math.min(absolutX, x), -x);
						absolutY = Math.max(Math.min(absolutY, y), -y);
						gt.moveCurrentBlockTo(absolutX, absolutY);
						break;
					default: break;
				}
				// Unless paused, every touch also reaches the gesture detector, whatever the mode.
				gd.onTouchEvent(event);
			}
			return true;
		}

	};

	/**
	 * Splits the pad square along its two diagonals into four triangles and acts on touch-down
	 * only.
	 */
	private OnTouchListener dpadClicker = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!pause && event.getAction() == MotionEvent.ACTION_DOWN) {
				boolean down = false;
				float x = event.getX();
				float y = event.getY();
				if (vibo != null) {
					vibo.vibrate(vibratorTime);
				}
				// x < y is the lower-left half; within it, width - x < y picks the bottom
				// triangle, and otherwise the left one. On a 100 px pad, a touch at (50, 90) falls
				// in the bottom triangle.
				if (x < y) {
					if (v.getWidth()-x < y) {
						switch (dpad) {
							case CONTROL_DPAD_MOVE: gt.moveCurrentBlockDown(); break;
							default: gt.rotateXCurrentBlock(true); break;
						}
						down = true;
					}
					else {
						switch (dpad) {
							case CONTROL_DPAD_MOVE: gt.moveCurrentBlockLeft(); break;
							default: gt.rotateYCurrentBlock(false); break;
						}
						down = true;
					}
				}
				else {
					// In the upper-right half, height - y < x picks the right triangle, and
					// otherwise the top one.
					if (v.getHeight()-y < x) {
						switch (dpad) {
							case CONTROL_DPAD_MOVE: gt.moveCurrentBlockRight(); break;
							default: gt.rotateYCurrentBlock(true); break;
						}
						down = true;
					}
					else {
						switch (dpad) {
							case CONTROL_DPAD_MOVE: gt.moveCurrentBlockUp(); break;
							default: gt.rotateXCurrentBlock(false); break;
						}
						down = true;
					}
				}
				// Every touch-down is consumed; other actions return false.
				return down;
			}
			return false;
		}
	};
	private View.OnClickListener downOneLevelClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!pause) {
				gt.moveCurrentBlockDownOneLayer();
				// The pattern is no wait, a 50 ms pulse, a 25 ms gap and another 50 ms pulse; -1
				// means it does not repeat.
				long[] pattern = { 0, vibratorTime, vibratorTime / 2, vibratorTime };
				if (vibo != null) {
					vibo.vibrate(pattern, -1);
				}
			}	
		}
	};
	private View.OnClickListener centerGridClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!pause) {
				// Resets the renderer's offsets and makes the grid pulse.
				renderer.calibrationOffsets();
				gt.getGrid().pulse();
			}
		}
	};

	private View.OnClickListener lineDestroyClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!pause) {
				// Each press asks the game thread to destroy one line.
				gt.destroyOneLine();
			}
		}
	};
	private View.OnClickListener zCWClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!pause) {
				// The clockwise and counter-clockwise buttons differ only in the direction passed.
				gt.rotateZCurrentBlock(true);
				if (vibo != null) {
					vibo.vibrate(vibratorTime);
				}
			}
		}
	};
	private View.OnClickListener zCCWClicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!pause) {
				gt.rotateZCurrentBlock(false);
				if (vibo != null) {
					vibo.vibrate(vibratorTime);
				}
			}
		}
	};

	/**
	 * Display density, set in onCreate before run() uses it.
	 */
	float scale = 1;

	/**
	 * Created in run() and restyled by loadSettings according to the pad mode.
	 */
	private ImageView dpadButton;

	/**
	 * Set from the intent in run(); -1 when the extra is missing.
	 */
	private int difficultyLevel;

	/**
	 * Score from the last game-over or play-time message, used by the dialogs and the submit
	 * intent.
	 */
	private int finalPoints = 0;

	/**
	 * Best stored score before the last game, returned by updateLocalHighScores.
	 */
	private int personalBest = 0;
}
