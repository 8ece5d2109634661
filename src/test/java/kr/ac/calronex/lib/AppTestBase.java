/*
 * Base for the app's Robolectric tests. Before each test it starts a LibraryServer and points
 * GLOBAL_STRING_USER_HOST at the port it returns, and afterwards stops the server. Results post to
 * the paused main looper, so helpers idle it explicitly. waitFor polls, the click helpers idle
 * after each click, and login leaves the started-activity queue empty.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import librarystub.LibraryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Runs the library server stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String STUDENT = "20201234567", STUDENT_PASS = "pass1234";
	LibraryServer server;
	LibtechGlobal app;

	@Before
	public void startServer() throws Exception {
		server = new LibraryServer();
		app = (LibtechGlobal) RuntimeEnvironment.getApplication();
		// The host is set afresh per test, so tests that point it elsewhere need not restore it.
		app.GLOBAL_STRING_USER_HOST = "http://127.0.0.1:" + server.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds (background fetches post back to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds of 20 ms, about 8 seconds, idling the looper each round so posted
		// results run.
		for (int i = 0; i < 400 && !holds(condition); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The final check is not wrapped, so an exception here fails the test.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A condition that reads a screen in the middle of an update counts as not yet met. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (RuntimeException e) {
			// For example, a NullPointerException from a dialog or adapter that does not exist
			// yet.
			return false;
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(toast()));
	}

	Intent nextStarted() {
		// Pops the oldest started intent, or null when none is left, so each call sees a different
		// start.
		return shadowOf(app).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a CustomDialog button (sb_dialog_button1 positive, 2 neutral, 3 negative). */
	static void clickCustom(int buttonId) {
		latestDialog().findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the latest AlertDialog (its clicks go through the main looper). */
	static void clickAlert(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the device's part for a camera screen: its preview surface appears, then the camera
	 * delivers one NV21 frame (640x480) that shows the code, drawn by ZXing. */
	static void showToCamera(Activity a, int frameId, String code, BarcodeFormat format) throws Exception {
		SurfaceView preview = (SurfaceView) ((ViewGroup) a.findViewById(frameId)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// Creating and then sizing the surface installs the preview callback before a frame is
			// delivered.
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
		Field field = a.getClass().getDeclaredField("camera");
		field.setAccessible(true);
		// NV21 holds 640*480 = 307200 luma bytes plus 153600 interleaved chroma bytes. White luma
		// and neutral chroma (128) give a blank white frame.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		BitMatrix code2d = new MultiFormatWriter().encode(code, format, 400, 160);
		for (int y = 0; y < code2d.getHeight(); y++)
			for (int x = 0; x < code2d.getWidth(); x++)
				if (code2d.get(x, y)) frame[(160 + y) * 640 + 120 + x] = 0;
		shadowOf((Camera) field.get(a)).invokePreviewCallback(frame);
	}

	/** Logs in through the real Login screen and declines the push prompt. */
	Login login(String id, String pass) throws InterruptedException {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((TextView) login.findViewById(R.id.edtid)).setText(id);
		((TextView) login.findViewById(R.id.edtpassword)).setText(pass);
		login.findViewById(R.id.btnloginok).performClick();
		clickCustom(R.id.sb_dialog_button3);
		waitFor(() -> !app.getSharedPreferences("LibtechUser", 0).getString("userid", "").isEmpty());
		// Drops the start that login caused, so the test sees only its own starts.
		nextStarted();
		return login;
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	Intent intent(Class<?> type, String... extras) {
		Intent i = new Intent(app, type);
		// Extras are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return i;
	}
}
