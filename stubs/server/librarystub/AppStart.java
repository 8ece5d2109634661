// The README's start: runs the app's launcher (StartBg) under Robolectric, the Android host here,
// against the library server stand-in, follows the Activity it starts and prints what that screen
// shows. Run it with the README's start command; it is no test of its own.
package librarystub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.ac.calronex.lib.LibtechGlobal;
import kr.ac.calronex.lib.StartBg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		LibraryServer server = new LibraryServer();
		LibtechGlobal app = (LibtechGlobal) RuntimeEnvironment.getApplication();
		app.GLOBAL_STRING_USER_HOST = "http://127.0.0.1:" + server.start(0);
		Activity start = Robolectric.buildActivity(StartBg.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		StringBuilder shown = new StringBuilder();
		collect(screen.getWindow().getDecorView(), shown);
		System.out.println("== " + screen.getLocalClassName() + " (server starts counted: " + server.appStarts + ")\n" + shown);
		server.stop();
	}

	private static void collect(View view, StringBuilder shown) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) shown.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), shown);
	}
}
