/*
 * Shows eight score tables that the user pages through with wrapping left/right buttons. States
 * 0–3 are local top-ten scores for four difficulties, read from preferences. States 4–7 are
 * personal scores fetched through HighScores on a background thread. onCreate builds every table,
 * shows state 0 and starts that thread. The thread stores each ScoreList, sets its loaded flag and
 * posts MSG_SCORE with the state index in arg1. handleMessage, run by messageHandler on the thread
 * that created it, rebuilds that table and redraws it if it is on screen.
 */
package nl.cynorex.games.blockem3d;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ActivityHighScores extends Activity implements Handler.Callback
{
  /**
   * Message code posted by the fetch thread once one difficulty's list has been stored.
   */
  private static final int MSG_SCORE       = 0;

  /**
   * Highest state index, so there are eight tables (0 to 7).
   */
  private static final int MAXSTATE        = 7;

  private ActivityHighScores activity = this;

  private SharedPreferences sharedPref = null;
  private Button            left;
  private Button            right;
  private Button            main;
  private TextView          tableHeader;

  private Handler messageHandler = new Handler(this);
  /**
   * Four blocks of ten scores (easy, medium, hard, impossible) starting at 0, 10, 20 and 30. Local
   * state d reads block d*10, so state 2 shows indices 20–29.
   */
  private int[]   localHighScore = new int[40];
  private int     mediumOffset   = 10;
  private int     hardOffset     = 20;
  private int     impossibleOffset     = 30;
  /**
   * Index of the table on screen; the left and right listeners change it before calling
   * setNewState.
   */
  private int     state          = 0;

  private TableLayout tableLayout  = null;
  TableLayout.LayoutParams layoutParams = null;
  private TableRow    header;
  private TableRow    headerPlayerName;
  /**
   * One row array per state, replaced whole when a fetched list arrives.
   */
  private TableRow[][] tableRows = new TableRow[MAXSTATE + 1][];

  // HighScore stuff
  private boolean easyLoaded = false;
  /**
   * Each flag is set after its list field is assigned; while a flag is false, createTableRows
   * shows a please-wait row for that table.
   */
  private boolean mediumLoaded = false;
  private boolean hardLoaded = false;
  private boolean impossibleLoaded = false;
  private ScoreList scoreListEasy = null;
  private ScoreList scoreListMedium = null;
  private ScoreList scoreListHard = null;
  private ScoreList scoreListImpossible = null;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.highscore);

    left = (Button) findViewById(R.id.buttonLeft);
    right = (Button) findViewById(R.id.buttonRight);
    main = (Button) findViewById(R.id.buttonMain);

    tableHeader = (TextView) findViewById(R.id.scoreHeader);

    left.setOnClickListener(leftClicker);
    right.setOnClickListener(rightClicker);
    main.setOnClickListener(mainClicker);

    this.sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

    // Create table
    tableLayout = (TableLayout) findViewById(R.id.score_TableLayout);
    tableLayout.setStretchAllColumns(true);
    // One LayoutParams instance is reused for every row added to the table.
    layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);

    // Create header
	header = new TableRow(this);

    // Rank/score header, added only above the local tables 0–3.
    TextView tv0 = new TextView(this);
    tv0.setText(R.string.score_rank);
    tv0.setGravity(Gravity.CENTER_HORIZONTAL);
    header.addView(tv0);

	TextView tv01 = new TextView(this);
	tv01.setText(R.string.score_score);
	header.addView(tv01);

	// create Header for player name scores
	headerPlayerName = new TableRow(this);

	// Three-column header (player name, rank, score) handed to ScoreList.getTableRows for the
	// fetched tables.
	TextView tv02 = new TextView(this);
	tv02.setText(R.string.score_playername);
	tv02.setGravity(Gravity.CENTER_HORIZONTAL);
	headerPlayerName.addView(tv02);

	TextView tv03 = new TextView(this);
	tv03.setText(R.string.score_rank);
	tv03.setGravity(Gravity.CENTER_HORIZONTAL);
	tv03.setPadding(5, 5, 5, 5);
	headerPlayerName.addView(tv03);

	TextView tv04 = new TextView(this);
	tv04.setText(R.string.score_score);
	tv04.setGravity(Gravity.CENTER_HORIZONTAL);
	headerPlayerName.addView(tv04);

    // Read LOCAL highscores from preferences file
    for (int i = 0; i < 10; i++)
    {
      // Keys are "highscores_<difficulty>_<i>" for i = 0..9; a missing key reads as 0, so an
      // unplayed difficulty shows ten zeros.
      this.localHighScore[i] = sharedPref.getInt("highscores_easy_"+String.valueOf(i),0);
      this.localHighScore[mediumOffset+i] = sharedPref.getInt("highscores_medium_"+String.valueOf(i),0);
      this.localHighScore[hardOffset+i] = sharedPref.getInt("highscores_hard_"+String.valueOf(i),0);
      this.localHighScore[impossibleOffset+i] = sharedPref.getInt("highscores_impossible_"+String.valueOf(i),0);
    }

    // Create groups of table rows(Highscores)
    for ( int i = 0; i<= MAXSTATE; i++)
    {
	  // All eight tables are built now; tables 4–7 start as please-wait because no loaded flag is
	  // set yet.
	  tableRows[i] = createTableRows(i);
    }

    // now at state 0 -- Default to show local highscore -- Easy
    setNewState(0,0);

    // Now Start a new thread to perform retrieval of the submitted highscores
    Thread t = new Thread(retrieveHighScores, "HighScore getter");
    // Started only after tableRows is filled, because each message from this thread replaces one
    // of those entries.
    t.start();
  }

  public Runnable retrieveHighScores = new Runnable()
  {
	public void run()
	{
	  SharedPreferences sp   = PreferenceManager.getDefaultSharedPreferences(activity);
	  // Falls back to "+unknown_player" when no username is stored.
	  String            playername = sp.getString("username", "+unknown_player");

	  // CLASSIC Easy
	  HighScores   hs         = new HighScores("BLOCK3D", HighScores.getUniqueID(activity));
	  // The four lookups run one after another on this background thread, so the UI stays
	  // responsive; tables fill in the order easy, medium, hard, impossible.
	  scoreListEasy = hs.getPersonalHighScore("CLASSIC", "EASY",playername);
	  easyLoaded = true;
	  // arg1 is the state index (4 = easy) whose table handleMessage rebuilds.
	  messageHandler.sendMessage(Message.obtain(messageHandler, MSG_SCORE, 4, 0));

	  // CLASSIC Medium
	  scoreListMedium = hs.getPersonalHighScore("CLASSIC", "MEDIUM",playername);
	  mediumLoaded = true;
	  messageHandler.sendMessage(Message.obtain(messageHandler, MSG_SCORE, 5, 0));

	  // CLASSIC Hard
	  scoreListHard = hs.getPersonalHighScore("CLASSIC", "HARD",playername);
	  hardLoaded = true;
	  messageHandler.sendMessage(Message.obtain(messageHandler, MSG_SCORE, 6, 0));

	  // CLASSIC Impossible
	  scoreListImpossible = hs.getPersonalHighScore("CLASSIC", "IMPOSSIBLE",playername);
	  impossibleLoaded = true;
	  messageHandler.sendMessage(Message.obtain(messageHandler, MSG_SCORE, 7, 0));
	}
  };

  private View.OnClickListener leftClicker = new View.OnClickListener()
  {
	public void onClick(View v)
	{
	  // Java evaluates arguments left to right, so oldstate gets the previous value and newstate
	  // the decremented one; from 0 this passes -1, which setNewState wraps to 7.
	  setNewState(state, --state);
	}
  };

  private View.OnClickListener rightClicker = new View.OnClickListener()
  {
	public void onClick(View v)
	{
	  // From 7 this passes 8, which setNewState wraps to 0.
	  setNewState(state, ++state);
	}
  };

  private View.OnClickListener mainClicker = new View.OnClickListener()
  {
	public void onClick(View v)
	{
	  finish();
	}
  };

  /**
   * Shows the table for the given state, wrapping around at both ends.
   */
  private void setNewState(int oldstate, int newstate)
  {
    // state is reset here only when newstate is out of range; otherwise the caller has already set
    // it, so state and newstate agree below.
    if (newstate > MAXSTATE)
    {
      newstate = 0;
      state = newstate;
    }
    else if (newstate < 0)
    {
      newstate = MAXSTATE;
      state = newstate;
    }

    // A view can have only one parent, so the rows shown now must be detached before the same row
    // objects can be added again later.
    tableLayout.removeAllViews();

    switch (this.state)
    {
      // Local
      case 0:
        this.tableHeader.setText(R.string.score_easyLocalHeader);
        break;
      case 1:
        this.tableHeader.setText(R.string.score_mediumLocalHeader);
        break;
      case 2:
        this.tableHeader.setText(R.string.score_hardLocalHeader);
        break;
      case 3:
        this.tableHeader.setText(R.string.score_impossibleLocalHeader);
        break;
        // Top Players
      case 4:
        this.tableHeader.setText(R.string.score_easySubmittedHeader);
        break;
      case 5:
        this.tableHeader.setText(R.string.score_mediumSubmittedHeader);
        break;
      case 6:
        this.tableHeader.setText(R.string.score_hardSubmittedHeader);
        break;
      case 7:
        this.tableHeader.setText(R.string.score_impossibleSubmittedHeader);
        break;
    }

    // Local tables get the rank/score header
    if (newstate < 4) tableLayout.addView(header, layoutParams);  //local

    for (TableRow r : tableRows[newstate])
    {
      tableLayout.addView(r, layoutParams);
    }
  }

  private TableRow[] createTableRows(int difficultyNumber)
  {
	// Placeholder; every branch below replaces it.
	TableRow[] tr = new TableRow[1];
	tr[0] = new TableRow(this);
	switch (difficultyNumber)
	{
	  // For each fetched table, a list that isn't loaded yet or came back null both show
	  // please-wait.
	  case 4:
		if (easyLoaded == false)
		{
		  tr = showPleaseWait();
		}
		else
		{
		  if (this.scoreListEasy != null)
		  {
			tr = this.scoreListEasy.getTableRows(this, true, this.headerPlayerName);
		  }
		  else
		  {
			tr = showPleaseWait();
		  }
		}
		break;
	  case 5:
		if (mediumLoaded == false)
		{
		  tr = showPleaseWait();
		}
		else
		{
		  if (this.scoreListMedium != null)
		  {
			tr = this.scoreListMedium.getTableRows(this, true, this.headerPlayerName);
		  }
		  else
		  {
			tr = showPleaseWait();
		  }
		}
		break;
	  case 6:
		if (hardLoaded == false)
		{
		  tr = showPleaseWait();
		}
		else
		{
		  if (this.scoreListHard != null)
		  {
			tr = this.scoreListHard.getTableRows(this, true, this.headerPlayerName);
		  }
		  else
		  {
			tr = showPleaseWait();
		  }
		}
		break;
	  case 7:
		if (impossibleLoaded == false)
		{
		  tr = showPleaseWait();
		}
		else
		{
		  if (this.scoreListImpossible != null)
		  {
			tr = this.scoreListImpossible.getTableRows(this, true, this.headerPlayerName);
		  }
		  else
		  {
			tr = showPleaseWait();
		  }
		}
		break;
	  // States 0–3: ten rows of rank and score.
	  default:
		// Local highscores: rank and score columns

		int        columnCount = 2;
		int        rowCount    = 10;
		TextView[] tvs         = new TextView[rowCount * columnCount];
		// Start of this difficulty's block in localHighScore; state 3 gives 30, so it reads
		// indices 30–39.
		int        offset      = difficultyNumber * 10;
		tr = new TableRow[rowCount];
		// i steps by two over 20 text views: view i holds the rank and view i+1 the score of row
		// i/2. For example, i = 4 fills row 2 with rank "3" and localHighScore[2 + offset].
		for (int i = 0; i < rowCount * columnCount; i = i + 2)
		{
		  tvs[i] = new TextView(this);
		  tvs[i].setText(String.valueOf((i / 2) + 1));
		  tvs[i].setGravity(Gravity.CENTER_HORIZONTAL);

		  tvs[i + 1] = new TextView(this);
		  tvs[i + 1].setText(String.valueOf(localHighScore[((i / 2) + offset)]));

		  tr[i / 2] = new TableRow(this);
		  tr[i / 2].addView(tvs[i]);
		  tr[i / 2].addView(tvs[i + 1]);
		}
		break;
	}
	return (tr);
  }

  /**
   * Builds a new row on each call, because a single row cannot be placed in two tables at once.
   */
  private TableRow[] showPleaseWait()
  {
    TextView t = new TextView(this);
    t.setText(R.string.score_pleasewait);
    TableRow[] tr = new TableRow[]{new TableRow(this)};
    tr[0].addView(t);
    return (tr);
  }
  
  /**
   * Runs on messageHandler's thread; it rebuilds the table named by arg1 from the lists the fetch
   * thread stored.
   */
  public boolean handleMessage(Message msg)
  {
    switch (msg.what)
    {
      case ActivityHighScores.MSG_SCORE:
        this.tableRows[msg.arg1] = this.createTableRows(msg.arg1);
        // Redraws only when the updated table is on screen; passing state twice keeps it in range,
        // so no wrapping happens.
        if (this.state == msg.arg1) this.setNewState(this.state, this.state);
        break;
    }

    // Returning false lets Handler's own handleMessage run after this callback.
    return false;
  }

}
