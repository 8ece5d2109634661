/*
 * Drives the library account screens through Robolectric against the LibraryServer started per
 * test. It covers footer navigation, loans with two tabs, paging and renewal, failed renewals and
 * cancels, reservations and exchanges, MyFolder, and the MyLibraryMain menu with logout. Most
 * tests log in through the real Login screen, open a screen with the extras its callers pass, and
 * wait for the background fetch to post rows. Screen starts are checked by popping started intents
 * in order.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import app.support.JsonFetcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTestBase {

	static ListView list(Activity a, int id) {
		return a.findViewById(id);
	}

	static int rows(ListView lv) {
		// -1 means no adapter yet, which no row count matches. Footers are subtracted because a
		// ListView with a footer counts it inside its adapter, e.g. 10 items plus a next-page
		// footer give 11 − 1 = 10.
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	static void tap(ListView lv, int position) {
		// Builds the view of every row up to the target, as scrolling would, then clicks a fresh
		// view of that row, passing the position as both position and id.
		for (int i = 0; i <= position; i++) lv.getAdapter().getView(i, null, lv);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	String started() {
		// Short class names of the app's own activities start with a dot, as in ".Login".
		return nextStarted().getComponent().getShortClassName();
	}

	@Test
	public void footerButtonsOpenTheirScreens() throws Exception {
		SearchMain screen = Robolectric.buildActivity(SearchMain.class).setup().get();
		screen.findViewById(R.id.btnfoter1).performClick();
		assertEquals(".ElevenMain", started());
		screen.findViewById(R.id.btnfoter2).performClick();
		assertEquals(".SearchMain", started());
		screen.findViewById(R.id.btnfoter3).performClick();
		assertEquals(".MyLibraryMain", started());
		screen.findViewById(R.id.btnfoter5).performClick();
		assertEquals(".Login", started());
		screen.findViewById(R.id.btnfoterexit).performClick();
		assertEquals("서비스를 종료하시겠습니까?", text(latestDialog().getWindow().getDecorView(), R.id.sb_dialog_view_text));
		// sb_dialog_button3 is the negative button, so the quit prompt only closes.
		clickCustom(R.id.sb_dialog_button3);
		assertFalse(latestDialog().isShowing());
		login(STUDENT, STUDENT_PASS);
		SearchMain again = Robolectric.buildActivity(SearchMain.class).setup().get();
		again.findViewById(R.id.btnfoter5).performClick();
		assertEquals("모바일 열람증", nextStarted().getStringExtra("searchpoint"));
	}

	/** The student's current loans, as ElevenMain opens them. */
	Lend studentLoans() throws Exception {
		login(STUDENT, STUDENT_PASS);
		Lend lend = open(Lend.class, intent(Lend.class, "StrName", "대출조회", "lendpoint", "history"));
		// The student has two current loans on the server, so two rows mean the first fetch has
		// landed.
		waitFor(() -> rows(list(lend, android.R.id.list)) == 2);
		return lend;
	}

	@Test
	public void loansShowBothTabsRenewAndPage() throws Exception {
		Lend lend = studentLoans();
		ListView lv = list(lend, android.R.id.list);
		assertEquals("반납예정일 : 2026-12-24", text(lv.getAdapter().getView(0, null, lv), R.id.item_viewdate2));
		((TabHost) lend.findViewById(R.id.tabHost)).setCurrentTab(1);
		waitFor(() -> rows(lv) == 10);
		lend.findViewById(R.id.btn_nextpage).performClick();
		// The next page is fetched in the background. Half a second without idling the looper must
		// leave 10 rows, and 11 appear only once the result is posted.
		Thread.sleep(500);
		assertEquals("the shown rows change only on the UI thread", 10, rows(lv));
		waitFor(() -> rows(lv) == 11);
		// With 11 rows there is no further page, so the next-page button's container is set to
		// GONE.
		assertEquals(View.GONE, ((View) lend.findViewById(R.id.btn_nextpage).getParent()).getVisibility());
		((TabHost) lend.findViewById(R.id.tabHost)).setCurrentTab(0);
		waitFor(() -> rows(lv) == 2);
		// Renewing the first loan moves its due date one week later, which is checked on the
		// reloaded row.
		tap(lv, 0);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("홍길동님 연기되었습니다.", toast());
		waitFor(() -> rows(lv) == 2 && text(lv.getAdapter().getView(0, null, lv), R.id.item_viewdate2).equals("반납예정일 : 2026-12-31"));
	}

	@Test
	public void renewalErrorsAreToasted() throws Exception {
		Lend lend = studentLoans();
		ListView lv = list(lend, android.R.id.list);
		String host = app.GLOBAL_STRING_USER_HOST;
		// Port 1 on loopback has no listener, so the renewal fails to connect and shows the
		// network toast.
		app.GLOBAL_STRING_USER_HOST = "http://127.0.0.1:1";
		Object shown = lv.getAdapter();
		tap(lv, 0);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("네트워크 연결상태를 확인해보시기 바랍니다.", toast());
		app.GLOBAL_STRING_USER_HOST = host;
		// The screen installs a new adapter after the failed attempt, and later taps must hit that
		// list.
		waitFor(() -> lv.getAdapter() != shown);
		// Books copy EM0003 for another user directly at the server, so renewing the first row is
		// refused because of a waiting reservation.
		JsonFetcher.fetchJson(host + "/MMylibrary/Reserve?Mode=Booking&MasterId=M0002&BookId=EM0003&userid=staff01&userpass=staff9");
		tap(lv, 0);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("예약자가 있어 연기할 수 없습니다.", toast());
	}

	@Test
	public void loansWithoutAnyOrWithAStaleLoginShowDialogs() throws Exception {
		Lend loggedOut = open(Lend.class, intent(Lend.class, "StrName", "대출조회", "lendpoint", "history"));
		assertEquals(".Login", started());
		login("guest01", "guest1");
		open(Lend.class, intent(Lend.class, "StrName", "대출조회", "lendpoint", "history"));
		waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog() instanceof CustomDialog);
		assertEquals("대출현황이 없습니다.", text(latestDialog().getWindow().getDecorView(), R.id.sb_dialog_view_text));
		// A changed stored password makes requests carry credentials the server rejects. The
		// resulting dialog's positive button leads back to Login.
		app.getSharedPreferences("LibtechUser", 0).edit().putString("userpassword", "changed").commit();
		open(Lend.class, intent(Lend.class, "StrName", "대출조회", "lendpoint", "history"));
		waitFor(() -> text(latestDialog().getWindow().getDecorView(), R.id.sb_dialog_view_text).startsWith("이용자가 확인되지 않습니다."));
		clickCustom(R.id.sb_dialog_button1);
		assertEquals(".Login", started());
	}

	@Test
	public void reservationsListAndCancel() throws Exception {
		open(Reservation.class, intent(Reservation.class, "lendpoint", "reserve"));
		assertEquals(".Login", started());
		login(STUDENT, STUDENT_PASS);
		// exchange and reserve are two modes of Reservation chosen by lendpoint; the student has
		// one row in each.
		Reservation exchange = open(Reservation.class, intent(Reservation.class, "lendpoint", "exchange"));
		waitFor(() -> rows(list(exchange, android.R.id.list)) == 1);
		assertEquals("한국 근대사", text(list(exchange, android.R.id.list).getAdapter().getView(0, null, null), R.id.item_title));
		Reservation r = open(Reservation.class, intent(Reservation.class, "lendpoint", "reserve"));
		ListView lv = list(r, android.R.id.list);
		waitFor(() -> rows(lv) == 1);
		assertEquals("예약일 :2026-12-08", text(lv.getAdapter().getView(0, null, lv), R.id.item_viewdate1));
		tap(lv, 0);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("홍길동님 예약 취소되었습니다.", toast());
		assertEquals("reserve", nextStarted().getStringExtra("lendpoint"));
		// The old row is still shown, so cancelling it again reaches the server, which no longer
		// has that reservation.
		tap(lv, 0);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("예약 정보를 찾을 수 없습니다.", toast());
		app.GLOBAL_STRING_USER_HOST = "http://127.0.0.1:1";
		tap(lv, 0);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("네트워크 연결상태를 확인해보시기 바랍니다.", toast());
	}

	@Test
	public void myFolderPagesAndShowsRequests() throws Exception {
		login(STUDENT, STUDENT_PASS);
		MyFolder folder = open(MyFolder.class, intent(MyFolder.class, "StrName", "나의폴더"));
		ListView saved = list(folder, R.id.list1);
		waitFor(() -> rows(saved) == 10);
		folder.findViewById(R.id.btn_nextpage).performClick();
		Thread.sleep(500);
		assertEquals("the shown rows change only on the UI thread", 10, rows(saved));
		waitFor(() -> rows(saved) == 11);
		// Unlike the loan list, MyFolder removes its footer once the last page arrives.
		assertEquals(0, saved.getFooterViewsCount());
		// Row 10 is the eleventh book, from the second page, and opens with mastid M0011.
		tap(saved, 10);
		assertEquals("M0011", nextStarted().getStringExtra("mastid"));
		((TabHost) folder.findViewById(R.id.tabhost)).setCurrentTab(1);
		waitFor(() -> rows(list(folder, R.id.list2)) == 3);
	}

	@Test
	public void emptyMyFolderTabsSayso() throws Exception {
		open(MyFolder.class, intent(MyFolder.class));
		assertEquals(".Login", started());
		login("guest01", "guest1");
		MyFolder folder = open(MyFolder.class, intent(MyFolder.class));
		// MyFolder reports empty tabs with AlertDialogs, each tab with its own message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "나의 폴더에 저장한 도서가 없습니다.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		((TabHost) folder.findViewById(R.id.tabhost)).setCurrentTab(1);
		waitFor(() -> "신청하신 도서가 없습니다.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void myLibraryButtonsAndLogout() throws Exception {
		MyLibraryMain loggedOut = open(MyLibraryMain.class, intent(MyLibraryMain.class));
		assertEquals("대출조회", text(loggedOut, R.id.BtnLendData));
		loggedOut.findViewById(R.id.BtnLendData).performClick();
		assertEquals(".Login", started());
		Robolectric.buildActivity(ElevenMain.class).setup();
		login(STUDENT, STUDENT_PASS);
		MyLibraryMain menu = open(MyLibraryMain.class, intent(MyLibraryMain.class));
		menu.findViewById(R.id.BtnLendData).performClick();
		Intent lend = nextStarted();
		assertEquals("history", lend.getStringExtra("lendpoint"));
		assertEquals("대출조회", lend.getStringExtra("StrName"));
		menu.findViewById(R.id.BtnRequestbook).performClick();
		assertEquals("rbooklist", nextStarted().getStringExtra("requestbookpoint"));
		menu.findViewById(R.id.BtnReservation).performClick();
		assertEquals("reserve", nextStarted().getStringExtra("lendpoint"));
		menu.findViewById(R.id.BtnExchangebook).performClick();
		assertEquals("exchange", nextStarted().getStringExtra("lendpoint"));
		menu.findViewById(R.id.BtnMyFollder).performClick();
		assertEquals(".MyFolder", started());
		menu.findViewById(R.id.BtnJoongbuLogout).performClick();
		assertEquals(".ElevenMain", started());
		// The default "x" proves the key holds "" after logout rather than being absent.
		assertEquals("", app.getSharedPreferences("LibtechUser", 0).getString("username", "x"));
	}
}
