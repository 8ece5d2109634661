/*
 * Reads the UID of an NFC tag held against the phone while this screen is in front and looks up
 * the matching book on the server. onResume turns on foreground dispatch through a PendingIntent
 * aimed at this same activity, and onPause turns it off, so tag intents arrive in onNewIntent. The
 * UID is hex-encoded, put into a URL template from LibtechGlobal and fetched as JSON by
 * BookSearchTask. A reply with no error message and a non-empty ISBN opens librarywebview; any
 * other outcome ends in a toast.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.support.JsonFetcher;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCBookRead extends Activity implements View.OnClickListener {

	NfcAdapter nfcAdapter;
	PendingIntent pendingIntent;
	IntentFilter[] ndefFilters;
	IntentFilter[] techFilters;
	ProgressDialog progressDialog;

	private boolean foregroundReady = false;
	private boolean dispatchEnabled = false;

	String tagId = "";

	LibtechActivity libHelper = new LibtechActivity();

	private void searchBookByUid(String bookUid) {
		LibtechGlobal global = (LibtechGlobal) getApplicationContext();
		String jSonUrl = global.GLOBAL_STRING_USER_HOST
				+ global.g_get_nfcuid_bookdata;
		// Only the "%@1" placeholder is filled, with the hex UID.
		jSonUrl = jSonUrl.replace("%@1", bookUid);
		BookSearchTask bookSearchTask = new BookSearchTask();
		bookSearchTask.execute(jSonUrl);
	}

	private String bytesToHex(byte[] src) {
		String str = "";
		String HEX = "0123456789ABCDEF";
		for (int i = 0; i < src.length; i++) {
			// Writes the high nibble then the low nibble; masking with 0x0F after the shift keeps
			// signed bytes in range, e.g. byte 0xA2 (-94) shifts to -6, masks to 10 giving 'A',
			// then its low nibble gives '2', so "A2". An empty array gives "".
			str += HEX.substring((src[i] >> 4) & 0x0F, ((src[i] >> 4) & 0x0F) + 1);
			str += HEX.substring(src[i] & 0x0F, (src[i] & 0x0F) + 1);
		}
		return str;
	}

	private void enableTagDispatch() {
		dispatchEnabled = true;
		// Called from onResume right after the NDEF-filter call, passing a filter for
		// ACTION_TAG_DISCOVERED.
		techFilters = new IntentFilter[] { new IntentFilter(
				NfcAdapter.ACTION_TAG_DISCOVERED) };
		nfcAdapter.enableForegroundDispatch(this, pendingIntent, techFilters,
				null);
	}

	public void ClickHandler(View v) {
		libHelper.ClickHandler(v);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		ElevenMain.activityStack.add(this);
		libHelper.currentActivity = this;
		libHelper.activities = ElevenMain.activityStack;

		String titleStr = "NFC 도서 상세검색";

		libHelper.initLayout(this, titleStr, "false");
		libHelper.switchToVibrateMode(this, "진동");

		progressDialog = new ProgressDialog(this);

		// SINGLE_TOP makes a tag intent aimed at this activity reach the running instance through
		// onNewIntent instead of starting a second copy.
		pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				0);
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

		try {
			ndef.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
		}
		ndefFilters = new IntentFilter[] { ndef };

		techFilters = new IntentFilter[] { new IntentFilter(
				NfcAdapter.ACTION_TAG_DISCOVERED) };
	}

	@Override
	protected void onNewIntent(Intent intent) {

		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		byte[] rawUid = tag.getId();

		// The raw UID bytes become an uppercase hex string of two characters per byte before the
		// search.
		searchBookByUid(bytesToHex(rawUid));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);
	}

	private class BookSearchTask extends AsyncTask<String, Integer, JSONObject> {

		JSONObject result = null;

		@Override
		protected JSONObject doInBackground(String... callUrl) {
			try {
				// On any exception result stays null, and onPostExecute then reports a problem
				// with the institution URL.
				result = JsonFetcher.fetchJson(callUrl[0]);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				if (jsonObject != null) {
					// A non-empty l_errormessage is the server's error and is shown as is; an
					// empty one means success and l_isbn decides the next step. A missing key
					// makes get throw JSONException, which leads to the network toast.
					String message = jsonObject.get("l_errormessage").toString();

					Toast toast;

					if (!message.equals("")) {
						toast = Toast.makeText(NFCBookRead.this, message,
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						String isbn = jsonObject.get("l_isbn").toString();
						if (!isbn.equals("")) {
							Intent bookIntent = new Intent(NFCBookRead.this,
									librarywebview.class);
							bookIntent.putExtra("searchpoint", "네이버상세정보");
							bookIntent.putExtra("ISBN", isbn);
							startActivity(bookIntent);
						} else {
							toast = Toast
									.makeText(
											NFCBookRead.this,
											"도서의 상세내용을 검색 할 수가 없습니다.",
											Toast.LENGTH_LONG);
							toast.show();
						}
					}
				} else { // 연결에 문제가 발생할 경우
					Toast toast = Toast.makeText(NFCBookRead.this,
							"소속기관 URL에 문제가 발생되었습니다.", Toast.LENGTH_LONG);
					toast.show();
				}
			} catch (JSONException e) {
				Toast.makeText(
						NFCBookRead.this,
						" 모바일 네크워크 및 서버 네트워크에  연결상태가 좋지 않습니다.",
						Toast.LENGTH_LONG).show();
				Log.e("log_tag", "Error parsing data " + e.toString());
			}

			// Reached on every path, since the catch does not rethrow.
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("서지정보 검색중 잠시만 기다려주세오.");
			progressDialog.show();
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task with interruption, and AsyncTask then
					// skips onPostExecute.
					cancel(true);
					dialog.dismiss();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			// Replaces a launching NDEF intent with an empty one, so later getIntent calls no
			// longer report that action.
			setIntent(new Intent());
		}

		// A device without NFC hardware has no adapter, and the screen opens without dispatch.
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, ndefFilters,
					null);
			enableTagDispatch();
		}
	}
}
