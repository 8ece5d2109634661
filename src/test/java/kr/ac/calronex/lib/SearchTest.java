/*
 * Tests the search menu and the results list. searchMain builds the main menu before the search
 * menu. results opens a list for a key and waits until the count line ends with the found suffix
 * before returning. Tests cover typed, voice and shortcut searches, row content and the detail
 * intent, paging, and the sort and record-type filters. They also cover the category keys with
 * their own data sources, the re-search dialog, and the options menu items for messaging, sharing
 * and screen capture.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchTest extends AppTestBase {

	SearchMain searchMain() {
		// The main menu is built first, so the preferences it writes, such as the search shortcut
		// labels, are present when the search menu is set up.
		Robolectric.buildActivity(ElevenMain.class).setup();
		return Robolectric.buildActivity(SearchMain.class).setup().get();
	}

	SearchList results(String key) throws InterruptedException {
		SearchList list = open(SearchList.class, intent(SearchList.class, "searchkey", key, "headtitle", key));
		// The wait matches only the suffix so any count passes; callers check the exact count
		// themselves.
		waitFor(() -> text(list, R.id.item_search_count).endsWith("개 검색됨"));
		return list;
	}

	/**
	 * Builds a fresh row view from the adapter, so it reflects the data at call time, not what is
	 * on screen.
	 */
	static View row(Activity a, int position) {
		ListView lv = a.findViewById(android.R.id.list);
		return lv.getAdapter().getView(position, null, lv);
	}

	@Test
	public void searchMenuOpensResultsForTypedTermsAndShortcuts() {
		SearchMain menu = searchMain();
		menu.findViewById(R.id.btnsearchmain).performClick();
		assertEquals("검색어를 입력해주세요", toast());
		((EditText) menu.findViewById(R.id.editsearchmainTxt)).setText("자바");
		menu.findViewById(R.id.btnsearchmain).performClick();
		assertEquals("자바", nextStarted().getStringExtra("searchkey"));
		((EditText) menu.findViewById(R.id.editsearchmainTxt)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("자바", nextStarted().getStringExtra("headtitle"));
		menu.findViewById(R.id.BtnSearchBestBook).performClick();
		assertEquals("인기도서", nextStarted().getStringExtra("searchkey"));
		assertEquals(View.GONE, menu.findViewById(R.id.BtnSearchTemp).getVisibility());
		// No speech recognizer is registered in this test, so the voice button must be disabled.
		assertFalse(menu.findViewById(R.id.btnsearchmainspeak).isEnabled());
	}

	@Test
	public void voiceSearchRunsWhenARecognizerExists() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "voice.app";
		recognizer.activityInfo.name = "voice.app.Recognize";
		// Registering an activity that resolves the speech intent is what lets the voice button
		// work.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		SearchMain menu = searchMain();
		menu.findViewById(R.id.btnsearchmainspeak).performClick();
		Intent asked = nextStarted();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		// The first recognized phrase is fed back as the activity result and becomes the search
		// key.
		shadowOf(menu).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("경제"))));
		assertEquals("경제", nextStarted().getStringExtra("searchkey"));
	}

	@Test
	public void resultsShowCountRowsAndOpenTheDetail() throws Exception {
		SearchList list = results("도서관");
		assertEquals("3개 검색됨", text(list, R.id.item_search_count));
		View back = list.findViewById(R.id.btnback);
		// The back button must be at least as tall as its background's minimum height, so the
		// image is not squeezed.
		assertTrue(back.getHeight() >= back.getBackground().getMinimumHeight());
		View aa = row(list, 1);
		assertEquals("도서관 이용자 행태 분석", text(aa, R.id.item_title));
		assertEquals("[원문정보 있음]", text(aa, R.id.item_contain));
		ListView lv = list.findViewById(android.R.id.list);
		lv.performItemClick(aa, 1, 1);
		Intent detail = nextStarted();
		// Row 1's detail intent carries both its mastid and its motherid.
		assertEquals("M0009", detail.getStringExtra("mastid"));
		assertEquals("M0008", detail.getStringExtra("motherid"));
	}

	@Test
	public void nextPageAppendsAndSpinnersSearchAgain() throws Exception {
		SearchList list = results("");
		ListView lv = list.findViewById(android.R.id.list);
		// An empty key gives a full first page of 10 data rows, with footer rows counted apart.
		assertEquals(10, lv.getAdapter().getCount() - lv.getFooterViewsCount());
		list.findViewById(R.id.btnresearch).performClick();
		// Confirming the re-search dialog with an empty field leaves the current results in place.
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		list.findViewById(R.id.btn_nextpage).performClick();
		Thread.sleep(500);
		// Eleven is still the 10 old rows plus one footer, because new rows are added only on the
		// UI thread.
		assertEquals("the shown rows change only on the UI thread", 11, lv.getAdapter().getCount());
		waitFor(() -> lv.getFooterViewsCount() == 0);
		// With the footer removed, the last page is loaded and 12 rows remain.
		assertEquals(12, lv.getAdapter().getCount());
		((Spinner) list.findViewById(R.id.item_spinner_sort)).setSelection(1);
		waitFor(() -> lv.getFooterViewsCount() == 1 && text(row(list, 0), R.id.item_title).equals("경제학 원론"));
		Spinner types = list.findViewById(R.id.item_spinner_Record_type);
		assertEquals("자료유형", types.getItemAtPosition(0));
		// Each spinner item is the label followed by = and a type code, so the position is found
		// by the bare label.
		int thesis = Arrays.asList("자료유형", "단행본(8)", "연속간행물(1)", "기사(1)", "학위논문(1)").indexOf("학위논문(1)");
		assertEquals("학위논문(1)=DK", types.getItemAtPosition(thesis));
		types.setSelection(thesis);
		// Choosing that type filters the list down to the single matching record.
		waitFor(() -> text(list, R.id.item_search_count).equals("1개 검색됨"));
		assertEquals("모바일 열람 서비스 연구", text(row(list, 0), R.id.item_title));
	}

	@Test
	public void categoryKeysUseTheirEndpoints() throws Exception {
		SearchList newBooks = results("신간도서");
		// Category keys keep the sort spinner in the layout but make it INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, newBooks.findViewById(R.id.item_spinner_sort).getVisibility());
		assertEquals(12, ((ListView) newBooks.findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals("네트워크 기초", text(row(newBooks, 0), R.id.item_title));
		assertEquals("자바 프로그래밍 입문", text(row(results("인기도서"), 0), R.id.item_title));
		assertEquals("2개 검색됨", text(results("추천도서"), R.id.item_search_count));
		assertEquals("1개 검색됨", text(results("교내논문검색"), R.id.item_search_count));
	}

	@Test
	public void researchDialogAndOptionsMenu() throws Exception {
		SearchList list = results("한빛");
		list.findViewById(R.id.btnresearch).performClick();
		// The dialog is captured once and reused; later clicks on the re-search button bring back
		// the same dialog, whose view keeps the typed text.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		// Confirming with an empty field only toasts and runs no search.
		assertEquals("검색어가 없습니다.", toast());
		list.findViewById(R.id.btnresearch).performClick();
		((EditText) shadowOf(dialog).getView()).setText("경제");
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> text(list, R.id.item_search_count).equals("1개 검색됨"));
		assertEquals("경제", text(list, R.id.defaulttext));
		((EditText) shadowOf(dialog).getView()).setText("한빛");
		((EditText) shadowOf(dialog).getView()).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> text(list, R.id.item_search_count).equals("2개 검색됨"));
		assertEquals(2, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
		list.findViewById(R.id.btnresearch).performClick();
		// The neutral button starts voice input, whose result replaces the list.
		clickAlert(DialogInterface.BUTTON_NEUTRAL);
		Intent asked = nextStarted();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		shadowOf(list).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("안드로이드"))));
		waitFor(() -> text(row(list, 0), R.id.item_title).equals("안드로이드 앱 개발"));
		// Menu item 2 opens a message composer by its MIME type, and item 3 opens a share chooser.
		list.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals("vnd.android-dir/mms-sms", nextStarted().getType());
		list.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
	}

	/** The capture goes where the app puts it, /sdcard/libtech; the test removes what it made. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void captureIsShownAndSharedByMail() throws Exception {
		File dir = new File("/sdcard/libtech");
		// Records whether /sdcard already existed, so cleanup removes it only if this test made
		// it.
		boolean existed = dir.getParentFile().exists();
		try {
			SearchList list = results("한빛");
			// Menu item 1 saves the list as searchimage.png and shows the captured bitmap in a
			// dialog.
			list.onOptionsItemSelected(new RoboMenuItem(1));
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(((BitmapDrawable) ((ImageView) shadowOf(shown).getView()).getDrawable()).getBitmap().getWidth() > 0);
			assertTrue(new File(dir, "searchimage.png").length() > 0);
			clickAlert(DialogInterface.BUTTON_POSITIVE);
			// The chooser wraps the mail intent, which is read back from EXTRA_INTENT and must
			// attach the file by a file URI.
			Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("file:///sdcard/libtech/searchimage.png", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		} finally {
			// The file goes first, then its folder, then /sdcard if this test made it, because
			// File.delete removes only empty directories.
			new File(dir, "searchimage.png").delete();
			dir.delete();
			if (!existed) dir.getParentFile().delete();
		}
	}
}
