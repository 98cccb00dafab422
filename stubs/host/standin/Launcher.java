package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's host: launches the app under Robolectric from the manifest's MAIN/LAUNCHER
 * entry, as a launcher would, with the high-score server stand-in running, and prints each
 * visible view of the screen. -Dclick=id,id,... clicks those views in turn and prints each
 * screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		HighScoreServer server = HighScoreServer.startForApp();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = open(intent);
		for (String id : System.getProperty("click", "").split(",")) {
			if (id.isEmpty()) continue;
			System.out.println("click " + id);
			activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				activity = open(next);
			} else {
				print(activity.getWindow().getDecorView(), "");
			}
		}
		server.stop();
	}

	private static Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + type.getSimpleName());
		print(activity.getWindow().getDecorView(), "");
		return activity;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof ImageView) append(line, "src", ((ImageView) view).getDrawable());
		append(line, "background", view.getBackground());
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
		}
	}

	private static void append(StringBuilder line, String what, Drawable d) {
		if (d == null) return;
		int res = shadowOf(d).getCreatedFromResId();
		if (res > 0) line.append(' ').append(what).append('=').append(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res));
	}
}
