/*
 * Covers the barcode, QR and NFC screens. Before each test, NFC hardware is declared present and
 * enabled. Tags are built from a hex id and handed to the screens with newIntent as tag-discovered
 * intents. Barcode and tag ids are looked up on the server to open a book page by ISBN, to lend
 * and return a book, or to bind a tag to a scanned registration number, and failures are reported
 * as toasts.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.google.zxing.BarcodeFormat;

import java.lang.reflect.Field;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowTextToSpeech;

public class ScanAndNfcTest extends AppTestBase {

	@Before
	public void nfcPresentAndOn() {
		// The hardware flag, the package-manager feature and the enabled adapter are set together,
		// so every NFC screen starts with a usable adapter.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
	}

	static Intent tag(String hex) throws Exception {
		// Each pair of hex digits becomes one byte, so an eight-digit string gives four id bytes;
		// an odd length drops its last digit.
		byte[] id = new byte[hex.length() / 2];
		for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		// Tag has no public constructor, so its createMockTag factory is called by reflection with
		// one technology code and one empty extras bundle.
		Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
				.invoke(null, id, new int[] { 1 }, new Bundle[] { new Bundle() }, 0L);
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	@Test
	public void barcodeOpensTheBooksIsbnPage() throws Exception {
		BarCodeRead scan = open(BarCodeRead.class, intent(BarCodeRead.class));
		showToCamera(scan, R.id.cameraPreview, "EM0001", BarcodeFormat.CODE_128);
		// The scanner finishes itself once the book is found, so the wait is on finishing before
		// the started page is read.
		waitFor(() -> scan.isFinishing());
		Intent page = nextStarted();
		assertEquals("네이버상세정보", page.getStringExtra("searchpoint"));
		assertEquals("9788900000016", page.getStringExtra("ISBN"));
	}

	@Test
	public void barcodeErrorsAreToasted() throws Exception {
		BarCodeRead scan = open(BarCodeRead.class, intent(BarCodeRead.class));
		showToCamera(scan, R.id.cameraPreview, "EM9999", BarcodeFormat.CODE_128);
		waitForToast("등록되지 않은 도서입니다.");
		// A known registration number whose detail lookup fails must give a different toast from
		// an unknown number.
		showToCamera(scan, R.id.cameraPreview, "EM0010", BarcodeFormat.CODE_128);
		waitForToast("도서의 상세내용을 검색 할 수가 없습니다.");
	}

	@Test
	public void qrScreenOpensWithTitleAndVibrates() {
		QRCodeBookRead qr = open(QRCodeBookRead.class, intent(QRCodeBookRead.class));
		assertEquals("도서 상세검색", text(qr, R.id.defaulttext));
		// Opening the QR screen switches the ringer to vibrate, which is read back here from
		// AudioManager.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
	}

	@Test
	public void nfcReadOpensTheTaggedBook() throws Exception {
		ActivityController<NFCBookRead> read = Robolectric.buildActivity(NFCBookRead.class).setup();
		read.newIntent(tag("04A1B2C3"));
		// The lookup completes asynchronously, so the test waits until some activity has been
		// started.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("9788900000016", nextStarted().getStringExtra("ISBN"));
		read.newIntent(tag("DEADBEEF"));
		waitForToast("등록되지 않은 도서입니다.");
		// Without NFC hardware, a new read screen must still get through setup, pause and resume.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		Robolectric.buildActivity(NFCBookRead.class).setup().pause().resume();
	}

	@Test
	public void nfcLendThenReturn() throws Exception {
		// Logged out, a tag on the lend screen cannot be tied to any user.
		Robolectric.buildActivity(NfcBookLend.class).setup().newIntent(tag("04112233"));
		waitForToast("이용자 정보가 확인되지 않습니다.");
		login(STUDENT, STUDENT_PASS);
		// Speech is switched on through the app flag before the screen is built, and the engine's
		// init callback is fired by hand so that the prompt is spoken.
		app.LibraryTTSService = true;
		ActivityController<NfcBookLend> lend = Robolectric.buildActivity(NfcBookLend.class).setup();
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("대출 또는 반납할 도서에 스마트폰을 1초 이상 올려주세요", engine.getLastSpokenText());
		lend.newIntent(tag("04112233"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The intent that the lend screen started is replayed to build the action screen.
		ActivityController<NfcLendBookAction> action = Robolectric.buildActivity(NfcLendBookAction.class, nextStarted()).setup();
		assertEquals("서명: 파이썬 데이터 분석", text(action.get(), R.id.txt_book_title));
		assertEquals("등록번호: EM0012", text(action.get(), R.id.txt_book_realreg));
		action.newIntent(tag("04112233"));
		// The first tap lends the book with a due date 14 days after today; the same tag again
		// returns it.
		waitForToast("대출되었습니다. 반납예정일: " + LocalDate.now().plusDays(14));
		action.newIntent(tag("04112233"));
		waitForToast("반납되었습니다.");
	}

	@Test
	public void nfcWriteSavesTheTagForTheScannedBook() throws Exception {
		ActivityController<NfcBookWrite> loggedOut = Robolectric.buildActivity(NfcBookWrite.class).setup();
		loggedOut.newIntent(tag("0A0B0C0D"));
		assertEquals("로그인된 이용자만 이용할 수 있습니다.", toast());
		assertEquals(".Login", nextStarted().getComponent().getShortClassName());
		login("staff01", "staff9");
		ActivityController<NfcBookWrite> write = Robolectric.buildActivity(NfcBookWrite.class).setup();
		// The tag arrives between pause and resume, before any barcode is scanned, so the screen
		// asks for a registration number first.
		write.pause().newIntent(tag("0A0B0C0D")).resume();
		assertEquals("먼저 동기화할 등록번호를 스캔하세요.", toast());
		write.get().findViewById(R.id.butbarcoderead).performClick();
		showToCamera(write.get(), R.id.cameraPreviewNFCbook, "EM0005", BarcodeFormat.CODE_128);
		waitFor(() -> text(write.get(), R.id.txt_rfid_book_title).equals("서명: 알고리즘 이야기"));
		// The private camera field is read by reflection to confirm it is released on pause.
		Field camera = NfcBookWrite.class.getDeclaredField("camera");
		camera.setAccessible(true);
		write.pause();
		assertNull("the camera is released on pause", camera.get(write.get()));
		write.resume().newIntent(tag("0A0B0C0D"));
		waitFor(() -> text(write.get(), R.id.text_rfid_write_title).equals("도서 동기화 작업이 완료되었습니다."));
		// A read screen built afterwards must resolve the newly written tag to the scanned book's
		// ISBN, which shows the binding was saved.
		ActivityController<NFCBookRead> read = Robolectric.buildActivity(NFCBookRead.class).setup();
		read.newIntent(tag("0A0B0C0D"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("9788900000047", nextStarted().getStringExtra("ISBN"));
	}
}
