/*
 * Checks the student ID card's labels, clock, QR code and logout, and that its timer thread ends
 * with the screen. It also checks the permission popup's granted and refused paths. Native
 * graphics mode gives the QR bitmap real pixels for ZXing to read back.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardAndPermissionTest extends AppTestBase {

	@Test
	public void studentCardShowsQrOfTheIdNameDepartmentAndClock() throws Exception {
		login(STUDENT, STUDENT_PASS);
		// Counts java.util.Timer threads, named "Timer-N", before the card starts its own, so the
		// end of the test can see the screen's destruction stop it.
		long timers = timerThreads();
		ActivityController<StudentIDCard> screen = Robolectric.buildActivity(StudentIDCard.class, intent(StudentIDCard.class)).setup();
		StudentIDCard card = screen.get();
		// The card shows the first nine characters of the ID: "20201234567" becomes "202012345".
		// The QR carries the full ID.
		assertEquals("202012345", text(card, R.id.txtLoginID1));
		assertEquals("홍길동", text(card, R.id.txtLoginName1));
		assertEquals("컴퓨터공학과", text(card, R.id.txtLoginDepart1));
		waitFor(() -> text(card, R.id.txtTime).startsWith("시간: "));
		Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		assertEquals(STUDENT, decoded);
		card.findViewById(R.id.btnlogout).performClick();
		assertEquals(".Login", nextStarted().getComponent().getShortClassName());
		// The default "x" shows the key holds "" rather than being absent.
		assertEquals("", app.getSharedPreferences("LibtechUser", 0).getString("userid", "x"));
		screen.pause().stop().destroy();
		waitFor(() -> timerThreads() <= timers);
		// With no stored login, the card sends the user to Login.
		open(StudentIDCard.class, intent(StudentIDCard.class));
		assertEquals(".Login", nextStarted().getComponent().getShortClassName());
	}

	static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void permissionPopupOpensMainOnceGranted() {
		PermissionPopup popup = open(PermissionPopup.class, intent(PermissionPopup.class));
		assertTrue(text(latestDialog().getWindow().getDecorView(), R.id.subText).contains("예시대학 자료실"));
		latestDialog().findViewById(R.id.okTextview).performClick();
		assertEquals(Manifest.permission.READ_PHONE_NUMBERS, shadowOf(popup).getLastRequestedPermission().requestedPermissions[0]);
		// The permission result is delivered by hand with request code 1000.
		popup.onRequestPermissionsResult(1000, new String[] { Manifest.permission.READ_PHONE_NUMBERS }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(".ElevenMain", nextStarted().getComponent().getShortClassName());
		assertTrue(popup.isFinishing());
		PermissionPopup refused = open(PermissionPopup.class, intent(PermissionPopup.class));
		refused.onRequestPermissionsResult(1000, new String[] { Manifest.permission.READ_PHONE_NUMBERS }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("필수 권한을 허용하지 않았습니다.", toast());
		assertTrue(refused.isFinishing());
	}
}
