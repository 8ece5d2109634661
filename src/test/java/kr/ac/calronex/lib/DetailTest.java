/*
 * Exercises SearchDetail, opened with a master id and an optional parent record id. It covers
 * holdings and reservations, link and share buttons, articles with their parent record, context
 * menus, the search-again prompt and reading aloud. Tests that need a login first go through
 * AppTestBase.login.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class DetailTest extends AppTestBase {

	SearchDetail detail(String mastid, String motherid) {
		return open(SearchDetail.class, intent(SearchDetail.class, "mastid", mastid, "motherid", motherid));
	}

	static void tapHolding(SearchDetail d, int position) {
		// Unlike AccountTest.tap, this builds and clicks only the target row.
		ListView lv = d.findViewById(android.R.id.list);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	@Test
	public void detailShowsHoldingsAndReservesALentCopy() throws Exception {
		// The guest02 password contains & and #, which change meaning in a URL or form body unless
		// encoded.
		login("guest02", "g&st#2");
		SearchDetail d = detail("M0002", "");
		assertEquals("서명 : 안드로이드 앱 개발", text(d, R.id.item_detail_title));
		ListView lv = d.findViewById(android.R.id.list);
		View copy = lv.getAdapter().getView(0, null, lv);
		assertEquals("EM0003", text(copy, R.id.item_realreg));
		assertEquals("(예약가능)", text(copy, R.id.item_lend_html));
		tapHolding(d, 0);
		assertEquals(View.GONE, latestDialog().findViewById(R.id.txtView5_LENDSUB).getVisibility());
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		// The toast joins the user's name with the suffix 님, so "박 손님" ends in "님님".
		waitForToast("박 손님님 예약이 되었습니다.");
	}

	@Test
	public void reserveNeedsLoginAndShowsTheServersRefusal() throws Exception {
		// Logged out, the reservation is refused before any request. The student then hits the
		// server's "already reserved" refusal.
		tapHolding(detail("M0001", ""), 1);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("로그인 후 예약이 가능합니다.", toast());
		login(STUDENT, STUDENT_PASS);
		tapHolding(detail("M0001", ""), 1);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		waitForToast("이미 예약한 도서입니다.");
	}

	@Test
	public void buttonsOpenPagesAndSaveToMyFolder() throws Exception {
		SearchDetail d = detail("M0012", "");
		d.findViewById(R.id.item_detail_naver_detail).performClick();
		Intent naver = nextStarted();
		assertEquals("네이버상세정보", naver.getStringExtra("searchpoint"));
		assertEquals("9788900000085", naver.getStringExtra("ISBN"));
		d.findViewById(R.id.item_detail_booknavi).performClick();
		assertEquals("위치정보를 지원하고 있지 않습니다.", toast());
		d.findViewById(R.id.item_detail_myfoldersave).performClick();
		assertEquals("로그인 사용하시길 바랍니다.", toast());
		// M0012 has no link, so the full-text button stays hidden.
		assertEquals(View.GONE, d.findViewById(R.id.item_detail_linkUrl).getVisibility());
		login("guest02", "g&st#2");
		detail("M0012", "").findViewById(R.id.item_detail_myfoldersave).performClick();
		assertEquals("마이폴더에 저장되었습니다.", toast());
	}

	@Test
	public void articleOpensFullTextAndItsMotherRecord() {
		SearchDetail d = detail("M0009", "M0008");
		assertEquals("수록지명 : 대학 도서관 연구", text(d, R.id.item_detail_773));
		d.findViewById(R.id.item_detail_linkUrl).performClick();
		// The file URL goes to the Google Docs viewer percent-encoded as a query value, each ":"
		// becoming %3A and each "/" %2F.
		assertEquals("https://docs.google.com/gview?url=https%3A%2F%2Frepository.example%2Fpapers%2Fbehavior.pdf", nextStarted().getDataString());
		d.linkUrl = app.GLOBAL_STRING_USER_HOST + "/papers/missing.hwp";
		d.findViewById(R.id.item_detail_linkUrl).performClick();
		assertEquals("파일을 열 수 없습니다.", toast());
		View mother = d.findViewById(R.id.item_detail_motherInfo);
		assertEquals(View.VISIBLE, mother.getVisibility());
		// Tapping the parent record reloads the screen with M0008, whose title replaces the
		// article's.
		mother.performClick();
		assertEquals("서명 : 대학 도서관 연구", text(d, R.id.item_detail_title));
	}

	@Test
	public void kakaoTalkGetsTheComposedText() {
		SearchDetail d = detail("M0001", "");
		d.findViewById(R.id.item_detail_kakaotalk).performClick();
		assertEquals("Not installed KakaoTalk.", toast());
		PackageInfo kakao = new PackageInfo();
		kakao.packageName = "com.kakao.talk";
		// A package entry for com.kakao.talk is enough for the installed check to pass.
		shadowOf(app.getPackageManager()).installPackage(kakao);
		d.findViewById(R.id.item_detail_kakaotalk).performClick();
		Intent sent = nextStarted();
		assertEquals("com.kakao.talk", sent.getPackage());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("서명 : 자바 프로그래밍 입문"));
	}

	@Test
	public void contextMenusAndResearch() {
		SearchDetail d = detail("M0001", "");
		ContextMenuBuilder menu = new ContextMenuBuilder(d);
		d.findViewById(R.id.item_detail_layout).createContextMenu(menu);
		assertEquals("상세정보 보기", menu.getItem(0).getTitle());
		d.onContextItemSelected(menu.getItem(0));
		assertEquals("9788900000016", nextStarted().getStringExtra("ISBN"));
		ContextMenuBuilder holdings = new ContextMenuBuilder(d);
		d.findViewById(android.R.id.list).createContextMenu(holdings);
		assertEquals("예약하기", holdings.getItem(0).getTitle());
		app.GLOBAL_STRING_USER_HOST = "http://127.0.0.1:1";
		// With the host unreachable, a new detail screen loads nothing and leaves its title empty;
		// d keeps its loaded holdings.
		assertEquals("", text(detail("M0001", ""), R.id.item_detail_title));
		tapHolding(d, 0);
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		d.findViewById(R.id.btnresearch).performClick();
		// Confirming the search-again prompt with no search term gives the empty-query toast.
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("검색어가 없습니다.", toast());
	}

	@Test
	public void titleAndDetailAreReadAloud() throws Exception {
		app.LibraryTTSService = true;
		detail("M0001", "");
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// onInit is invoked by hand with SUCCESS so the screen goes on to speak.
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Each shown line is spoken after its label, hence the doubled 서명 and 저자.
		assertTrue(engine.getLastSpokenText().startsWith("서명 서명 : 자바 프로그래밍 입문  저자 저자 : 김자바"));
	}
}
