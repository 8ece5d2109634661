/*
 * Exercises the book-request screen and the board list. The request helper grants the camera, logs
 * the student in and builds the request screen with its list-mode extra. It keeps the controller
 * in a field so a test can pause and resume that screen later. Tests cover cancelling requests by
 * status, a search tab that loads more rows on scroll and opens a detail page, and a barcode tab
 * that looks up a scanned ISBN and saves a request. They also cover board paging, opening posts,
 * and how the write button depends on the board and the user level.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.zxing.BarcodeFormat;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RequestAndBoardTest extends AppTestBase {

	/**
	 * Controller of the last screen built by requests(); null until that helper has run.
	 */
	ActivityController<Requestbook> screen;

	Requestbook requests() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		login(STUDENT, STUDENT_PASS);
		screen = Robolectric.buildActivity(Requestbook.class, intent(Requestbook.class, "StrName", "도서신청", "requestbookpoint", "rbooklist")).setup();
		return screen.get();
	}

	/**
	 * -1 marks a list with no adapter yet, so a wait on a row count cannot pass before any data
	 * has arrived.
	 */
	static int rows(ListView lv) {
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
	}

	@Test
	public void requestListCancelsOnlyNewRequests() throws Exception {
		Requestbook r = requests();
		ListView lv = r.findViewById(android.R.id.list);
		assertEquals(3, rows(lv));
		// The second row's status refuses cancellation, so only a toast appears; the later drop
		// from 3 to 2 shows it stayed.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		assertEquals("상태 : 처리중 상태에서는 취소할 수 없습니다.", toast());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// The neutral button confirms cancelling the first, new request, which takes the list from
		// 3 rows to 2.
		clickAlert(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("신청이 취소되었습니다.", toast());
		assertEquals(2, rows(lv));
	}

	@Test
	public void naverTabSearchesPagesAndOpensTheWishBookPage() throws Exception {
		Requestbook r = requests();
		((TabHost) r.findViewById(R.id.tabHost)).setCurrentTab(1);
		ListView lv = r.findViewById(android.R.id.list);
		// Tab 1 loads its first page asynchronously; that page holds 10 rows.
		waitFor(() -> rows(lv) == 10);
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		// A fling, a scroll showing rows 0 to 9 of 10, five seconds of main-looper time and then
		// idle is the sequence that fetches the next page, adding 2 rows for a total of 12.
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		scroll.onScroll(lv, 0, 10, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(12, rows(lv));
		r.findViewById(R.id.naversearchBtn).performClick();
		assertEquals("검색어를 입력해주세요.", toast());
		((EditText) r.findViewById(R.id.naversearchTxt)).setText("자바");
		r.findViewById(R.id.naversearchBtn).performClick();
		// After half a second the new search has not yet replaced the 12 rows, because the adapter
		// changes only when the result is posted to the UI thread.
		Thread.sleep(500);
		assertEquals("the shown rows change only on the UI thread", 12, rows(lv));
		waitFor(() -> rows(lv) == 4);
		// Row 3 of the new results must open the wish-book detail with that book's ISBN.
		lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 3);
		Intent page = nextStarted();
		assertEquals("희망도서상세정보", page.getStringExtra("searchpoint"));
		assertEquals("9791100000076", page.getStringExtra("ISBN"));
	}

	@Test
	public void barcodeTabFindsTheScannedIsbnAndSavesTheRequest() throws Exception {
		Requestbook r = requests();
		((TabHost) r.findViewById(R.id.tabHost)).setCurrentTab(2);
		// An ISBN that the lookup does not find produces a toast and keeps the result layout
		// hidden.
		showToCamera(r, R.id.cameraPreviewRequestbook, "9799999999990", BarcodeFormat.EAN_13);
		assertEquals("검색된 도서가 없습니다.", toast());
		assertEquals(View.GONE, r.findViewById(R.id.LayoutRequestBook).getVisibility());
		showToCamera(r, R.id.cameraPreviewRequestbook, "9791100000014", BarcodeFormat.EAN_13);
		// This scan leaves saving disabled; the screen then goes through pause and resume before
		// rescanning, so scanning must still work after that lifecycle round trip.
		assertFalse(r.findViewById(R.id.butNaverSave).isEnabled());
		screen.pause().resume();
		r.findViewById(R.id.butReBarcodeRead).performClick();
		showToCamera(r, R.id.cameraPreviewRequestbook, "9791100000045", BarcodeFormat.EAN_13);
		assertEquals(View.VISIBLE, r.findViewById(R.id.LayoutRequestBook).getVisibility());
		assertEquals("오브젝트", text(r, R.id.text_naver_main_Title));
		assertTrue(r.findViewById(R.id.butNaverSave).isEnabled());
		r.findViewById(R.id.butNaverSave).performClick();
		assertEquals("희망도서 신청이 완료되었습니다.", toast());
		// After a save the button is disabled, so the same request cannot be sent twice from this
		// screen.
		assertFalse(r.findViewById(R.id.butNaverSave).isEnabled());
	}

	BoardList board(String name, String title) {
		return open(BoardList.class, intent(BoardList.class, "boardname", name, "boardtitle", title));
	}

	@Test
	public void boardPagesAndOpensPosts() throws Exception {
		BoardList b = board("notice", "공지사항");
		ListView lv = b.findViewById(android.R.id.list);
		assertEquals(11, rows(lv));
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("신년 휴관 안내", text(first, R.id.item_boardtitle));
		assertEquals("관리자(2026-12-15)", text(first, R.id.item_usernickname));
		b.findViewById(R.id.btn_nextpage).performClick();
		assertEquals(12, rows(lv));
		// No footer after the next page marks the last page as loaded.
		assertEquals(0, lv.getFooterViewsCount());
		lv.performItemClick(first, 0, 0);
		Intent post = nextStarted();
		assertEquals("1", post.getStringExtra("boardid"));
		assertEquals("공지사항", post.getStringExtra("searchpoint"));
		// Pointing the host at a local port with nothing listening makes the next board load fail,
		// and that failure must end in the no-results toast.
		app.GLOBAL_STRING_USER_HOST = "http://127.0.0.1:1";
		board("notice", "공지사항");
		assertEquals("검색된 정보가 없습니다.", toast());
	}

	@Test
	public void writeButtonFollowsBoardAndLevel() throws Exception {
		assertEquals(View.GONE, board("notice", "공지사항").findViewById(R.id.btnboard_create).getVisibility());
		BoardList qna = board("qna", "Q&A");
		assertEquals(View.VISIBLE, qna.findViewById(R.id.btnboard_create).getVisibility());
		qna.findViewById(R.id.btnboard_create).performClick();
		// For a logged-out user on the Q&A board, the prompt's negative button leads to Login.
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(".Login", nextStarted().getComponent().getShortClassName());
		// A staff login makes the write button visible even on the notice board, where a
		// logged-out user sees none.
		login("staff01", "staff9");
		assertEquals(View.VISIBLE, board("notice", "공지사항").findViewById(R.id.btnboard_create).getVisibility());
		board("qna", "Q&A").findViewById(R.id.btnboard_create).performClick();
		Intent write = nextStarted();
		assertEquals("글쓰기", write.getStringExtra("searchpoint"));
		assertEquals("qna", write.getStringExtra("boardid"));
	}
}
