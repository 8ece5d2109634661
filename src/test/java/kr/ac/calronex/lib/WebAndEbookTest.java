/*
 * Tests the web-view screen and the e-book menu. The web screen picks its page from the
 * searchpoint extra plus other extras. url strips the configured host from the last loaded URL so
 * the expected paths do not depend on the host. Tests cover the URL for each searchpoint, the user
 * details added after login, the wish-book page's save rules, script alerts, back through web
 * history, and e-book buttons that launch an installed app or open its store page.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebAndEbookTest extends AppTestBase {

	librarywebview page(String... extras) {
		return open(librarywebview.class, intent(librarywebview.class, extras));
	}

	String url(librarywebview page) {
		// URLs outside the library host keep their full form after the replace, while the host
		// alone reduces to an empty string.
		return shadowOf((WebView) page.findViewById(R.id.LibraryWebView)).getLastLoadedUrl().replace(app.GLOBAL_STRING_USER_HOST, "");
	}

	@Test
	public void eachSearchpointLoadsItsPage() {
		assertEquals("/m#/Common/MobileHtml/?Html=/Users/demo/M/Docs/MUserGuide.html&navititle=&deviceid=android", url(page("searchpoint", "도서관이용안내")));
		assertEquals("/m#/Common/MobileHtml/?Html=/Users/demo/M/Docs/MMap.htm&navititle=&deviceid=android", url(page("searchpoint", "찾아오시는길")));
		assertEquals("/MBoard?n=notice&strid=&strpass=&app=true", url(page("searchpoint", "공지사항", "boardid", "notice")));
		assertEquals("/Naver/NaverDetail/?isbn=9788900000016", url(page("searchpoint", "네이버상세정보", "ISBN", "9788900000016")));
		// The home page loads the host itself, which url turns into an empty string.
		assertEquals("", url(page("searchpoint", "도서관홈페이지")));
		assertEquals("/m#/Common/MobileHtml/?html=/Users/demo/M/Docs/Recommendation.html&navititle=추천도서", url(page("searchpoint", "추천도서")));
		// The original-text link is URL-encoded and passed to a document viewer as its url
		// parameter.
		assertEquals("https://docs.google.com/gview?url=http%3A%2F%2Fx.example%2Fa.pdf", url(page("searchpoint", "원문정보", "LinkUrl", "http://x.example/a.pdf")));
		assertEquals("http://nav.example/1", url(page("searchpoint", "BookNavi", "booknaviurl", "http://nav.example/1")));
	}

	@Test
	public void mobileCardCarriesTheStoredDepartmentName() throws Exception {
		login(STUDENT, STUDENT_PASS);
		// The card URL takes the department stored at login, not a value from the intent.
		assertEquals("/mobilebarcode?id=20201234567&strUserLevel=학부생&strnote1=학부생&name=홍길동&strnote2=컴퓨터공학과", url(page("searchpoint", "모바일 열람증")));
	}

	@Test
	public void wishBookPageSavesTheRequestOnce() throws Exception {
		login("guest02", "g&st#2");
		// The stored id and password are URL-encoded in board links, so & becomes %26 and #
		// becomes %23.
		assertEquals("/MBoard?n=notice&strid=guest02&strpass=g%26st%232&app=true", url(page("searchpoint", "공지사항", "boardid", "notice")));
		librarywebview held = page("searchpoint", "희망도서상세정보", "ISBN", "9788900000016");
		// A book the library already holds hides the save button and shows the held message.
		assertEquals(View.GONE, held.findViewById(R.id.ButRequestSave).getVisibility());
		assertEquals("이미 소장중인 도서입니다.", text(held, R.id.RequestTEXT));
		// For a book not yet held, the title, author, publisher, date and price come from extras,
		// and the save layout is shown.
		librarywebview wish = page("searchpoint", "희망도서상세정보", "ISBN", "9791100000045", "naver_maintitle", "오브젝트",
				"naverauthor", "조영호", "naverpublishe", "위키북스", "naverpubdate", "20190617", "naverprice", "38000");
		assertEquals(View.VISIBLE, wish.findViewById(R.id.LayoutRequestSave).getVisibility());
		wish.findViewById(R.id.ButRequestSave).performClick();
		assertEquals("오브젝트 : 희망도서 신청이 완료되었습니다.", toast());
		// After saving, the button hides, and reopening the same ISBN reports it as already
		// requested, so no second save is offered.
		assertEquals(View.GONE, wish.findViewById(R.id.ButRequestSave).getVisibility());
		assertEquals("이미 신청된 도서입니다.", text(page("searchpoint", "희망도서상세정보", "ISBN", "9791100000045"), R.id.RequestTEXT));
	}

	@Test
	public void scriptDialogsAndBackInHistory() {
		librarywebview p = page("searchpoint", "FAQ");
		WebView web = p.findViewById(R.id.LibraryWebView);
		// A JavaScript alert from the page must appear as a native dialog with the same message.
		shadowOf(web).getWebChromeClient().onJsAlert(web, "", "저장되었습니다", null);
		assertEquals("저장되었습니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(web).setCanGoBack(true);
		// With web history available, back must call goBack on the web view exactly once.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void ebookButtonsOpenTheAppOrItsStorePage() {
		EbookMain menu = open(EbookMain.class, intent(EbookMain.class, "StrName", "전자책"));
		assertEquals("알라딘", text(menu, R.id.BtnEbook1));
		menu.findViewById(R.id.BtnEbook1).performClick();
		// An e-book app that is not installed opens its store page through a market URI.
		assertEquals("market://details?id=kr.co.aladin.elibrary", nextStarted().getDataString());
		PackageInfo yes24 = new PackageInfo();
		yes24.packageName = "com.incube.epub";
		yes24.applicationInfo = new ApplicationInfo();
		yes24.applicationInfo.packageName = "com.incube.epub";
		// Installing the package and a launcher activity for it lets the second button start that
		// app directly.
		shadowOf(app.getPackageManager()).installPackage(yes24);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.incube.epub";
		launcher.activityInfo.name = "com.incube.epub.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.incube.epub"), launcher);
		menu.findViewById(R.id.BtnEbook2).performClick();
		assertEquals("com.incube.epub", nextStarted().getComponent().getPackageName());
		menu.findViewById(R.id.BtnEbook3).performClick();
		// The third button's app is not installed, so its intent's data ends with that package
		// name.
		assertTrue(nextStarted().getDataString().endsWith("org.mekia.android.ui"));
	}
}
