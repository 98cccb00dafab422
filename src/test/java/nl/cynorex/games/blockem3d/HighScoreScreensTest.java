package nl.cynorex.games.blockem3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HighScoreServer;

@RunWith(RobolectricTestRunner.class)
public class HighScoreScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private HighScoreServer server;

	@Before
	public void startServer() throws Exception {
		// startForApp also points HighScores at this server through a system property, so both
		// screens talk to this instance.
		server = HighScoreServer.startForApp();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String cell(TableLayout table, int row, int column) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}

	private static void click(Activity a, int id, int times) {
		for (int i = 0; i < times; i++) a.findViewById(id).performClick();
	}

	@Test
	public void localTablesShowEachLevelsTopTenAndTheArrowsWrap() {
		// Keys highscores_<level>_<index>, with indexes 0 to 9, hold one level's ten local scores:
		// easy gets 1000 down to 991, and medium gets 2000 down to 1991.
		for (int i = 0; i < 10; i++) {
			prefs.edit().putInt("highscores_easy_" + i, 1000 - i).putInt("highscores_medium_" + i, 2000 - i).commit();
		}
		ActivityHighScores hs = Robolectric.setupActivity(ActivityHighScores.class);
		TableLayout table = (TableLayout) hs.findViewById(R.id.score_TableLayout);
		assertEquals(hs.getString(R.string.score_easyLocalHeader), text(hs, R.id.scoreHeader));
		// A local table is a header row plus ten score rows, with the rank in column 0 and the
		// score in column 1.
		assertEquals(11, table.getChildCount());
		assertEquals("1", cell(table, 1, 0));
		assertEquals("1000", cell(table, 1, 1));
		assertEquals("991", cell(table, 10, 1));
		click(hs, R.id.buttonRight, 1);
		assertEquals(hs.getString(R.string.score_mediumLocalHeader), text(hs, R.id.scoreHeader));
		assertEquals("2000", cell(table, 1, 1));
		// Traced order: from medium local, one left reaches easy local and a second wraps to the
		// last table, impossible submitted; one right from there wraps back to easy local.
		click(hs, R.id.buttonLeft, 2);
		assertEquals(hs.getString(R.string.score_impossibleSubmittedHeader), text(hs, R.id.scoreHeader));
		click(hs, R.id.buttonRight, 1);
		assertEquals(hs.getString(R.string.score_easyLocalHeader), text(hs, R.id.scoreHeader));
		click(hs, R.id.buttonMain, 1);
		assertTrue(hs.isFinishing());
	}

	@Test
	public void aScoreSubmittedFromTheSubmitScreenShowsUpMarkedInTheSubmittedTable() {
		// Two scores under another id seed the medium table with Ann 900 and Ann 300, so Bob_2's
		// 500 goes in between them at index 1.
		HighScores other = new HighScores("BLOCK3D", "someone-else");
		other.submitHighScore("CLASSIC", "MEDIUM", "Ann", "900");
		other.submitHighScore("CLASSIC", "MEDIUM", "Ann", "300");

		Intent i = new Intent(app, ActivitySubmit.class).putExtra(ActivitySubmit.POINTS, 500)
				.putExtra(ActivitySubmit.DIFFICULTY, "MEDIUM".toCharArray());
		ActivitySubmit submit = Robolectric.buildActivity(ActivitySubmit.class, i).setup().get();
		((EditText) submit.findViewById(R.id.username)).setText("Bob_2");
		submit.findViewById(R.id.submit).performClick();
		// The name is stored as soon as submit is clicked, before any reply comes back.
		assertEquals("Bob_2", prefs.getString(ActivitySettings.PREF_USERNAME, null));
		Wait.until(() -> submit.findViewById(R.id.score_table) != null);
		TableLayout returned = (TableLayout) submit.findViewById(R.id.score_table);
		// The submit reply covers indexes 0 to 2 with index 1 marked, so the table is a header
		// plus three rows. Bob_2 is in row 2, with rank 2 in column 1, shown in green.
		assertEquals(4, returned.getChildCount());
		assertEquals("Bob_2", cell(returned, 2, 0));
		assertEquals("2", cell(returned, 2, 1));
		assertEquals(Color.GREEN, ((TextView) ((TableRow) returned.getChildAt(2)).getChildAt(0)).getCurrentTextColor());
		submit.findViewById(R.id.back).performClick();
		assertTrue(submit.isFinishing());

		ActivityHighScores hs = Robolectric.setupActivity(ActivityHighScores.class);
		// Three lefts from easy local reach medium submitted, which asks the server for this
		// device's personal view. Bob_2's row comes back marked, so both screens send the same id.
		click(hs, R.id.buttonLeft, 3);
		assertEquals(hs.getString(R.string.score_mediumSubmittedHeader), text(hs, R.id.scoreHeader));
		TableLayout table = (TableLayout) hs.findViewById(R.id.score_TableLayout);
		// In the personal reply all three entries are inside the top ten, so the table has 4
		// children with the header. Here column 0 is the name and column 2 the score.
		Wait.until(() -> table.getChildCount() == 4);
		assertEquals("Bob_2", cell(table, 2, 0));
		assertEquals("500", cell(table, 2, 2));
		assertEquals(Color.GREEN, ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(2)).getCurrentTextColor());
		assertNotEquals(Color.GREEN, ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(2)).getCurrentTextColor());
		click(hs, R.id.buttonLeft, 1);
		// The next table to the left has no entries on the server, so its only row shows the
		// no-score message.
		Wait.until(() -> cell(table, 0, 0).equals(hs.getString(R.string.score_noscoreyet)));
	}

	@Test
	public void withoutTheServerTheTablesAndTheSubmitScreenSayConnectionFailed() {
		// With the server stopped, both a server table and the submit screen's tv view must show
		// the connection-failure message.
		server.stop();
		ActivityHighScores hs = Robolectric.setupActivity(ActivityHighScores.class);
		// Four rights from easy local land on a server-filled table.
		click(hs, R.id.buttonRight, 4);
		TableLayout table = (TableLayout) hs.findViewById(R.id.score_TableLayout);
		Wait.until(() -> cell(table, 0, 0).equals(hs.getString(R.string.score_connectionfail)));

		Intent i = new Intent(app, ActivitySubmit.class).putExtra(ActivitySubmit.POINTS, 500)
				.putExtra(ActivitySubmit.DIFFICULTY, "EASY".toCharArray());
		ActivitySubmit submit = Robolectric.buildActivity(ActivitySubmit.class, i).setup().get();
		((EditText) submit.findViewById(R.id.username)).setText("Bob");
		submit.findViewById(R.id.submit).performClick();
		Wait.until(() -> text(submit, R.id.tv).equals(submit.getString(R.string.score_connectionfail)));
	}

	@Test
	public void submitRefusesTheDefaultAndInvalidNamesAndCancelReturnsZero() {
		// No POINTS extra is given, since only the name checks are exercised.
		Intent i = new Intent(app, ActivitySubmit.class).putExtra(ActivitySubmit.DIFFICULTY, "EASY".toCharArray());
		ActivitySubmit submit = Robolectric.buildActivity(ActivitySubmit.class, i).setup().get();
		EditText name = (EditText) submit.findViewById(R.id.username);
		assertEquals(submit.getString(R.string.score_defaultUserName), name.getText().toString());
		// The prefilled default name counts as no name.
		submit.findViewById(R.id.submit).performClick();
		assertEquals(submit.getString(R.string.score_error_enterUsername), text(submit, R.id.error));
		name.setText("bad!name");
		((TextView) submit.findViewById(R.id.error)).setText("");
		submit.findViewById(R.id.submit).performClick();
		assertEquals(submit.getString(R.string.score_error_enterUsername), text(submit, R.id.error));
		// A refused name leaves the submit button in place.
		assertNotNull(submit.findViewById(R.id.submit));
		submit.findViewById(R.id.cancel).performClick();
		assertTrue(submit.isFinishing());
		// Cancel finishes with result code 0, which is Activity.RESULT_CANCELED.
		assertEquals(0, shadowOf(submit).getResultCode());
	}
}
