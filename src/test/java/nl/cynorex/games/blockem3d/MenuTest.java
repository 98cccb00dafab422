/*
 * Robolectric tests of the main menu. Each button's started intent is read back from the shadow,
 * and the FIRST_TIME flag in default preferences decides whether quick play goes through the
 * tutorial first. The field initializer sets up a fresh menu for each test.
 */
package nl.cynorex.games.blockem3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private final ActivityMenu menu = Robolectric.setupActivity(ActivityMenu.class);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu);

	private Intent click(int id) {
		menu.findViewById(id).performClick();
		// Returns the intent the click started, or null if none.
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void buttonsStartTheirScreens() {
		assertEquals(ActivitySettings.class.getName(), click(R.id.settings).getComponent().getClassName());
		assertEquals(ActivityHighScores.class.getName(), click(R.id.highscores).getComponent().getClassName());
		assertEquals(ActivityAbout.class.getName(), click(R.id.About).getComponent().getClassName());
	}

	@Test
	public void firstQuickPlayGoesThroughTheTutorialThenStraightToPlay() {
		Intent first = click(R.id.startGame);
		assertEquals(ActivityTutorial.class.getName(), first.getComponent().getClassName());
		// gotoplay "yes" makes the tutorial go on to play at its end. The flag is cleared at once,
		// so the second quick play skips the tutorial.
		assertEquals("yes", first.getStringExtra("gotoplay"));
		assertFalse(prefs.getBoolean(ActivityMenu.FIRST_TIME, true));

		assertEquals(ActivityPlay.class.getName(), click(R.id.startGame).getComponent().getClassName());
	}

	@Test
	public void tutorialButtonCountsAsSeen() {
		Intent tutorial = click(R.id.Tutorial);
		assertEquals(ActivityTutorial.class.getName(), tutorial.getComponent().getClassName());
		// When opened from its own button, the tutorial carries no gotoplay but still clears the
		// flag.
		assertNull(tutorial.getStringExtra("gotoplay"));
		assertFalse(prefs.getBoolean(ActivityMenu.FIRST_TIME, true));
		assertEquals(ActivityPlay.class.getName(), click(R.id.startGame).getComponent().getClassName());
	}

	@Test
	public void aboutScreenShowsItsLayout() {
		Activity about = Robolectric.setupActivity(ActivityAbout.class);
		assertEquals(menu.getString(R.string.about_version), ((TextView) about.findViewById(R.id.version)).getText().toString());
	}
}
