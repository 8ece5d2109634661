/*
 * Checks the main menu's tiles: each click is expected to start one activity whose class, action
 * or extras identify the target, and the tile labels are expected in shared preferences once the
 * menu is built. The my-library tiles and the e-book button change with login state. The barcode
 * tile goes through a camera permission request. With no network the menu reports the problem in a
 * dialog while it is being built.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainMenuTest extends AppTestBase {

	ElevenMain main() {
		return Robolectric.buildActivity(ElevenMain.class).setup().get();
	}

	/**
	 * Returns the started intent's short class name, or its action when the intent has no
	 * component, as with an implicit view link; that lets one helper check both in-app screens and
	 * outside links.
	 */
	String click(ElevenMain main, int id) {
		main.findViewById(id).performClick();
		Intent next = nextStarted();
		return next.getComponent() == null ? next.getAction() : next.getComponent().getShortClassName();
	}

	@Test
	public void tilesOpenTheirScreensAndLabelsAreSaved() {
		ElevenMain main = main();
		main.findViewById(R.id.ImgLibraryHelp1).performClick();
		assertEquals("도서관이용안내", nextStarted().getStringExtra("searchpoint"));
		main.findViewById(R.id.ImgNewBook).performClick();
		Intent list = nextStarted();
		assertEquals("신간도서", list.getStringExtra("searchkey"));
		main.findViewById(R.id.ImgBoard1).performClick();
		assertEquals("notice", nextStarted().getStringExtra("boardid"));
		// Logged out, the lend-history tile leads to Login instead of the history screen.
		assertEquals(".Login", click(main, R.id.ImgMyLibraryLendHistory));
		assertEquals(".MyPushList", click(main, R.id.pushmessage));
		assertEquals(Intent.ACTION_VIEW, click(main, R.id.lifeGuideMenu));
		assertEquals("인기도서", app.getSharedPreferences("SearchMenu", 0).getString("SearchMenu3", ""));
		assertEquals("대출조회", app.getSharedPreferences("MylibraryMenu", 0).getString("MyLibrary1", ""));
		// Back is sent straight through onKeyDown; the menu must answer with an exit confirmation
		// dialog.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("서비스를 종료하시겠습니까?", text(latestDialog().getWindow().getDecorView(), R.id.sb_dialog_view_text));
	}

	@Test
	public void myLibraryTilesAndEbookFollowTheLogin() throws Exception {
		ElevenMain loggedOut = main();
		loggedOut.findViewById(R.id.ebook).performClick();
		// On the e-book prompt, the first custom dialog button must send a logged-out user to
		// Login.
		clickCustom(R.id.sb_dialog_button1);
		assertEquals(".Login", nextStarted().getComponent().getShortClassName());
		login(STUDENT, STUDENT_PASS);
		// A fresh menu is built after login, so the checks below see a menu created with a stored
		// user.
		ElevenMain main = main();
		main.findViewById(R.id.ImgMyLibraryLendHistory).performClick();
		Intent lend = nextStarted();
		assertEquals("history", lend.getStringExtra("lendpoint"));
		assertEquals("대출조회", lend.getStringExtra("StrName"));
		assertEquals(".Requestbook", click(main, R.id.ImgMyLibraryRequestbook));
		assertEquals(".Reservation", click(main, R.id.ImgMyLibraryReservation));
		assertEquals(".MyFolder", click(main, R.id.ImgMyLibraryMyfolder));
		main.findViewById(R.id.ebook).performClick();
		// Logged in, the e-book button opens a URL that carries the student id in a direct-logon
		// path.
		assertTrue(nextStarted().getDataString().contains("/Account/DirectLogon?UserId=" + STUDENT));
	}

	@Test
	public void barcodeScanAsksForTheCamera() {
		ElevenMain main = main();
		main.findViewById(R.id.qrcodebookread).performClick();
		assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// Request code 1000 with a denied result acts as the user refusing; the menu must toast
		// and finish itself.
		main.onRequestPermissionsResult(1000, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("카메라 권한을 허용하지 않아 실행할 수 없습니다.", toast());
		assertTrue(main.isFinishing());
		// With the permission granted up front, a new menu opens the scanner on the first click.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		assertEquals(".BarCodeRead", click(main(), R.id.qrcodebookread));
	}

	@Test
	public void offlineShowsTheNetworkError() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both the Wi-Fi and the mobile network info leaves no connection, which the menu
		// must notice during setup.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		main();
		assertEquals("네트워크 에러", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
