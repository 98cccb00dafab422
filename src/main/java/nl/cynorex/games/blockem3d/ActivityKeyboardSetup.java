/*
 * Walks the user through assigning a key to each of eleven commands. Pressing a key other than
 * back, home or menu records it for the current step, unless an earlier step already holds it.
 * Next advances to the next step, and Skip marks the step as unassigned and then advances. Key
 * codes are loaded from preferences as "keys_Codekey<i>", with the count from "keys_length" (12
 * when not positive), and updateSettings writes them back after the last step or when a system key
 * is pressed.
 */
package nl.cynorex.games.blockem3d;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class ActivityKeyboardSetup extends Activity
{
  /**
   * Indexed by the COMMAND_* constants; -1 means no key assigned.
   */
  private int[]             keyCodesNew = null;

  private SharedPreferences sharedPref  = null;

  /**
   * Command indices double as setup steps and as positions in keyCodesNew.
   */
  static public final int    COMMAND_MOVE_LEFT             = 0;
  static public final int    COMMAND_MOVE_RIGHT            = 1;
  static public final int    COMMAND_MOVE_UP               = 2;
  static public final int    COMMAND_MOVE_DOWN             = 3;
  static public final int    COMMAND_MOVE_DOWN_Z_AXIS      = 4;
  static public final int    COMMAND_ROTATE_X_CW           = 5;
  static public final int    COMMAND_ROTATE_X_CCW          = 6;
  static public final int    COMMAND_ROTATE_Y_CW           = 7;
  static public final int    COMMAND_ROTATE_Y_CCW          = 8;
  static public final int    COMMAND_ROTATE_Z_CW           = 9;
  static public final int    COMMAND_ROTATE_Z_CCW          = 10;

  /**
   * Current step; onKeyDown stores the pressed key at this index.
   */
  private int                state                         = 0;

  private TextView           instruction;
  private Button             next;
  private Button             skip;
  private CheckBox           monitor;

  private String             monitorYes;
  private String             monitorNo;

  private int                keysLength = 0;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.keyboardsetup);

    this.sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

    this.keysLength = this.sharedPref.getInt("keys_length", 0);
    // With the default of 12, the array also covers index 11, which nextClicker reads when it
    // steps past the last command.
    if (this.keysLength <= 0) this.keysLength = 12;
    // get KeyCodes
    this.keyCodesNew = new int[keysLength];
    for (int i = 0; i < keysLength; i++)
    {
      // A missing key reads as -1 (unassigned).
      this.keyCodesNew[i] = this.sharedPref.getInt("keys_Codekey" + String.valueOf(i), -1);
    }
    monitorYes = this.getString(R.string.monitorKeyYES);
    monitorNo = this.getString(R.string.monitorKeyNO);

    this.monitor = (CheckBox) findViewById(R.id.keyMonitor);
    monitor.setChecked(false);

    this.instruction = (TextView) findViewById(R.id.instruction);

    this.next = (Button) findViewById(R.id.nextCommand);
    this.next.setOnClickListener(this.nextClicker);

    this.skip = (Button) findViewById(R.id.skip);
    this.skip.setOnClickListener(this.skipClicker);

  }

  private View.OnClickListener skipClicker = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // -1 is never saved by updateSettings, so a skipped command keeps whatever code was stored
      // before.
      keyCodesNew[state] = -1;
      // Now go to next state
      nextClicker.onClick(null);
    }
  };

  private View.OnClickListener nextClicker = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // The step advances first, so the monitor shows the key already stored for the new step and
      // the instruction describes that step.
      state++;
      monitor.setChecked(false);
      monitor.setText(monitorNo + " " + (new KeyEvent(KeyEvent.ACTION_DOWN, keyCodesNew[state])).getDisplayLabel());

      switch (state)
      {
        case 0:
          instruction.setText(R.string.keyboard_setKey0);
          break;
        case 1:
          instruction.setText(R.string.keyboard_setKey1);
          break;
        case 2:
          instruction.setText(R.string.keyboard_setKey3); // Swap 2 and 3
          break;
        case 3:
          instruction.setText(R.string.keyboard_setKey2);
          break;
        case 4:
          instruction.setText(R.string.keyboard_setKey4);
          break;
        case 5:
          instruction.setText(R.string.keyboard_setKey5);
          break;
        case 6:
          instruction.setText(R.string.keyboard_setKey6);
          break;
        case 7:
          instruction.setText(R.string.keyboard_setKey7);
          break;
        case 8:
          instruction.setText(R.string.keyboard_setKey8);
          break;
        case 9:
          instruction.setText(R.string.keyboard_setKey9);
          break;
        case 10:
          instruction.setText(R.string.keyboard_setKey10);
          // Step 10 is the last command, so the button is relabeled to finish.
          next.setText(R.string.nextButtonFinish);
          break;
        // State 11: every command has been visited, so save and close.
        default:
          updateSettings();
          finish();
          break;
      }
    }
  };

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back, home and menu cannot be assigned to a command
    if ((keyCode != KeyEvent.KEYCODE_BACK) && (keyCode != KeyEvent.KEYCODE_HOME) && (keyCode != KeyEvent.KEYCODE_MENU))
    {
      boolean inUse = false;

      // Only steps before the current one are checked; codes loaded for later steps aren't
      // compared.
      for (int i = 0; i < this.state; i++)
      {
        if (keyCode == this.keyCodesNew[i])
        {
          inUse = true;
        }
      }
      if (inUse == false)
      {
        monitor.setChecked(true);
        monitor.setText(this.monitorYes + " " + event.getDisplayLabel());

        // Now set keyCode to state
        this.keyCodesNew[state] = keyCode;
      }
      else
      {
        // Key is already assigned to an earlier command
        monitor.setText(R.string.monitorKeyUsed);
      }

      // Consumes the key so it has no other effect while keys are being assigned.
      return true;
    }
    else
    {
      // Leaving while setting keys: save the keys set so far
      updateSettings();
      // Passes the key on so the system still handles it, for example back still closes the
      // activity.
      return super.onKeyDown(keyCode, event);
    }
  }

  private void updateSettings()
  {
    SharedPreferences.Editor edit = this.sharedPref.edit();
    for (int i = 0; i < keysLength; i++)
    {
      // Only positive codes are written, so -1 entries leave the stored values untouched; commit
      // writes them synchronously.
      if (keyCodesNew[i] > 0) edit.putInt("keys_Codekey" + String.valueOf(i), keyCodesNew[i]);
    }
    edit.commit();
  }
}
