/*
 * Tests of the HighScores client and of ScoreList without any screens: name rules, the stored
 * device id, how server replies become ScoreLists with a marked row and error codes, and how a
 * ScoreList becomes TableRows. The reply test runs its own loopback server and stops it in
 * finally. It then repeats the calls with nothing listening.
 */
package nl.cynorex.games.blockem3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HighScoreServer;

@RunWith(RobolectricTestRunner.class)
public class HighScoresClientTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void playerNamesMustBeShortAndPlain() {
		assertTrue(HighScores.validPlayername("Ann"));
		// Sixteen characters of letters, digits, '-', '_' and spaces pass. Seventeen fail, as do
		// empty, null, '!', '+' and a tab.
		assertTrue(HighScores.validPlayername("a-b_c 16 chars 1"));
		assertFalse(HighScores.validPlayername("seventeen chars!!"));
		assertFalse(HighScores.validPlayername("a-b_c 17 chars 12"));
		assertFalse(HighScores.validPlayername(""));
		assertFalse(HighScores.validPlayername("+unknown_player"));
		assertFalse(HighScores.validPlayername("tab\there"));
		assertFalse(HighScores.validPlayername(null));
	}

	@Test
	public void uniqueIdIsMadeOnceAndKept() {
		// The first call creates the id and stores it under PREF_HIGHSCORES_ID; later calls return
		// the stored one.
		String id = HighScores.getUniqueID(app);
		assertEquals(id, HighScores.getUniqueID(app));
		assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getString(ActivitySettings.PREF_HIGHSCORES_ID, null));
	}

	@Test
	public void repliesBecomeScoreListsWithTheMarkedRowAndErrorCodes() throws Exception {
		HighScoreServer server = HighScoreServer.startForApp();
		try {
			HighScores me = new HighScores("BLOCK3D", "me");
			// With an empty table, mine stays -1 and top is 0, so the server sends only the line
			// -1, which the client reports as error code 1.
			assertEquals(1, me.getPersonalHighScore("CLASSIC", "EASY", "Me").errorCode);
			for (int i = 1; i <= 12; i++) new HighScores("BLOCK3D", "p" + i).submitHighScore("CLASSIC", "EASY", "P" + i, String.valueOf(i * 100));
			// Trace: P1 to P12 hold 100 to 1200, so 50 goes in at index 12. Rows 7 to 12 are sent
			// (6 rows), with the mark 12 - 7 = 5, which is rank 13 after five pointer steps.
			ScoreList mine = me.submitHighScore("CLASSIC", "EASY", "Me", "50");
			assertEquals(6, mine.getMaxStorage());
			assertEquals(5, mine.getSpecialInt());
			mine.resetPointer();
			for (int i = 0; i < 5; i++) mine.incrementPointer();
			assertEquals(13, mine.getRank());
			assertEquals("Me", mine.getPlayername());

			ScoreList personal = me.getPersonalHighScore("CLASSIC", "EASY", "Me");
			assertEquals(0, personal.errorCode);
			// Me sits at index 12, past the top ten, so the reply is rows 0 to 9 plus row 12
			// appended, 11 rows in all, with the mark at 10 on the appended row. The first row is
			// P12's 1200.
			assertEquals(11, personal.getMaxStorage());
			assertEquals(10, personal.getSpecialInt());
			assertEquals(1200, personal.getScore());
			// P12 is first in the table, so its mark is 0.
			assertEquals(0, new HighScores("BLOCK3D", "p12").getPersonalHighScore("CLASSIC", "EASY", "P12").getSpecialInt());
			assertEquals(1, me.getPersonalHighScore("CLASSIC", "HARD", "Me").errorCode);
			// 'lots' is not a number, and submitting it yields null.
			assertNull(me.submitHighScore("CLASSIC", "EASY", "Me", "lots"));
		} finally {
			server.stop();
		}
		HighScores offline = new HighScores("BLOCK3D", "me");
		// With nothing listening, personal gives ERROR_CONNECTION and submit gives null.
		assertEquals(HighScores.ERROR_CONNECTION, offline.getPersonalHighScore("CLASSIC", "EASY", "Me").errorCode);
		assertNull(offline.submitHighScore("CLASSIC", "EASY", "Me", "10"));
	}

	@Test(expected = IOException.class)
	public void aReplyOutOfFormatIsAnError() throws Exception {
		// A row needs rank, score and name separated by tabs, so a row with only two fields makes
		// parse throw IOException.
		HighScores.parse(new BufferedReader(new StringReader("0\n1\t100\n")));
	}

	private static String cell(TableRow row, int column) {
		return ((TextView) row.getChildAt(column)).getText().toString();
	}

	@Test
	public void scoreListStoresInBothModesAndMakesTableRows() {
		// Storage is fixed at 3. With false, unfilled slots appear as '-' rows, so 2 records give
		// a header plus 3 rows.
		ScoreList fixed = new ScoreList(3, 0);
		fixed.addRecord("A", 1, 300);
		fixed.addRecord("B", 2, 200);
		TableRow[] padded = fixed.getTableRows(app, false, new TableRow(app));
		assertEquals(4, padded.length);
		assertEquals("-", cell(padded[3], 0));
		// After newMax the rows stop at the records held, and setSpecialInt(1) marks the second
		// record (row 2, counting the header) in green.
		fixed.newMax();
		fixed.setSpecialInt(1);
		TableRow[] rows = fixed.getTableRows(app, true, new TableRow(app));
		assertEquals(3, rows.length);
		assertEquals("B", cell(rows[2], 0));
		assertEquals(Color.GREEN, ((TextView) rows[2].getChildAt(0)).getCurrentTextColor());
		assertEquals(2, fixed.getPointer());
		// The test accepts an IllegalStateException from either of the two additions.
		try {
			fixed.addRecord("C", 3, 100);
			fixed.addRecord("D", 4, 50);
			throw new AssertionError("a full fixed list took a record");
		} catch (IllegalStateException expected) {
		}

		// With no size given, the list grows. 20 records give a storage of 20 and a header plus 20
		// rows, and walking with hasMoreElements ends at pointer 20.
		ScoreList growing = new ScoreList();
		for (int i = 0; i < 20; i++) growing.addRecord("P" + i, i + 1, 1000 - i);
		assertEquals(20, growing.getMaxStorage());
		assertEquals(21, growing.getTableRows(app, true, new TableRow(app)).length);
		while (growing.hasMoreElements()) growing.incrementPointer();
		assertEquals(20, growing.getPointer());

		// An empty list whose second argument is 1 shows the no-score message in its only row;
		// with 2 it shows the connection-failure message.
		TableRow[] noScore = new ScoreList(0, 1).getTableRows(app, true, new TableRow(app));
		assertEquals(app.getString(R.string.score_noscoreyet), cell(noScore[0], 0));
		TableRow[] failed = new ScoreList(0, 2).getTableRows(app, true, new TableRow(app));
		assertEquals(app.getString(R.string.score_connectionfail), cell(failed[0], 0));
	}
}
