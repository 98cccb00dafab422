/*
 * Lets the user pick a left/right color pair by tapping one of four buttons. The pair is written
 * to the default shared preferences under "stereo_left" and "stereo_right", as strings of the
 * OpenGLRenderer color constants. The activity then finishes with a result code naming the chosen
 * pair.
 */
package nl.cynorex.games.blockem3d;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class ActivityCalibrate extends Activity
{
  /**
   * Result codes returned to the caller: one for each color pair, and FAIL when no button was
   * tapped.
   */
  public final static int SUCCESS_REDCYAN    = 500;
  public final static int SUCCESS_REDGREEN   = 501;
  public final static int SUCCESS_REDBLUE    = 502;
  public final static int SUCCESS_GREENMAGENTA    = 503;
  public final static int FAIL               = 504;

  private Button redcyan = null;
  private Button redgreen = null;
  private Button redblue = null;
  private Button adv= null;
  private Activity activity = this;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.calibration);

    this.redcyan = (Button) findViewById(R.id.redcyan);
    this.redgreen = (Button) findViewById(R.id.redgreen);
    this.redblue   = (Button) findViewById(R.id.redblue);
    this.adv = (Button) findViewById(R.id.adv);

    redcyan.setOnClickListener(clicker);
    redgreen.setOnClickListener(clicker);
    redblue.setOnClickListener(clicker);
    adv.setOnClickListener(clicker);

    // Start with FAIL so that leaving without tapping a button reports failure; each button branch
    // in clicker overwrites it.
    this.setResult(FAIL);
  }

  private View.OnClickListener clicker = new View.OnClickListener()
  {
    public void onClick(View v)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = sp.edit();

        // Buttons are matched by identity; any click that isn't on the first three buttons (in
        // practice adv) falls to the final else and picks green/magenta.
        if ( redcyan.equals(v))
        {
            edit.putString("stereo_left", String.valueOf(OpenGLRenderer.RED));
            // Both puts go to the same editor, so the commit chained on the second put writes both
            // keys together.
            edit.putString("stereo_right", String.valueOf(OpenGLRenderer.CYAN)).commit();
            setResult(SUCCESS_REDCYAN);
        }
        else
        if (redgreen.equals(v))
        {
            edit.putString("stereo_left", String.valueOf(OpenGLRenderer.RED));
            edit.putString("stereo_right", String.valueOf(OpenGLRenderer.GREEN)).commit();
            setResult(SUCCESS_REDGREEN);
        }
        else
        if (redblue.equals(v))
        {
            edit.putString("stereo_left", String.valueOf(OpenGLRenderer.RED));
            edit.putString("stereo_right", String.valueOf(OpenGLRenderer.BLUE)).commit();
            setResult(SUCCESS_REDBLUE);
        }
        else
        {
            edit.putString("stereo_left", String.valueOf(OpenGLRenderer.GREEN));
            edit.putString("stereo_right", String.valueOf(OpenGLRenderer.MAGENTA)).commit();
            setResult(SUCCESS_GREENMAGENTA);
        }

        // Finish only after setResult, so the caller receives the code for the chosen pair.
        finish();
    }
  };
}
