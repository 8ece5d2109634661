/*
 * Turns an NFC tag held against the phone into a lend or return request for the logged-in user,
 * using the same foreground-dispatch setup as the book lookup screen. onNewIntent hex-encodes the
 * tag UID, and requestLend puts the user id and that UID into a URL template and starts
 * BookLendTask. A successful JSON reply has its fields copied into extras for NfcLendBookAction;
 * an error message, a null reply or a missing key ends in a toast instead. When the app's TTS flag
 * is set, a spoken prompt is played on creation.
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
import app.support.SpeechSpeaker;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcBookLend extends Activity {

	NfcAdapter nfcAdapter;
	PendingIntent pendingIntent;
	IntentFilter[] ndefFilters;
	IntentFilter[] techFilters;
	ProgressDialog progressDialog;

	private boolean foregroundReady = false;
	private boolean dispatchEnabled = false;

	String tagId = "";
	String textK = "";
	String textL = "";
	String textM = "";
	String textN = "";
	String textO = "";
	String textP = "";
	String textQ = "";
	String textR = "";
	String textS = "";
	String textT = "";
	String textU = "";
	String textV = "";
	String textW = "";

	LibtechActivity libHelper = new LibtechActivity();

	private String bytesToHex(byte[] src) {
		String str = "";
		String HEX = "0123456789ABCDEF";
		for (int i = 0; i < src.length; i++) {
			// Same nibble encoding as the lookup screen: bytes {0x04, 0xFF} give "04FF", since
			// 0xFF (-1) masks to 15 for both nibbles.
			str += HEX.substring((src[i] >> 4) & 0x0F, ((src[i] >> 4) & 0x0F) + 1);
			str += HEX.substring(src[i] & 0x0F, (src[i] & 0x0F) + 1);
		}
		return str;
	}

	private void enableTagDispatch() {
		dispatchEnabled = true;
		techFilters = new IntentFilter[] { new IntentFilter(
				NfcAdapter.ACTION_TAG_DISCOVERED) };
		// Runs right after the NDEF-filter call in onResume, passing a filter for
		// ACTION_TAG_DISCOVERED.
		nfcAdapter.enableForegroundDispatch(this, pendingIntent, techFilters,
				null);
	}

	public void ClickHandler(View v) {
		libHelper.ClickHandler(v);
	}

	public void requestLend(String bookUid) {
		LibtechGlobal global = (LibtechGlobal) getApplicationContext();
		String jSonUrl = "";

		String userHost = global.GLOBAL_STRING_USER_HOST;

		// With no host configured, no request is sent and nothing is shown to the user.
		if (!userHost.equals("")) {
			String userId = libHelper.getUserField(this, "아이디");

			jSonUrl = userHost + global.g_get_lend_book_list;
			// "%@1" gets the user id, "%@2" the hex UID and "%@3" an empty string.
			jSonUrl = jSonUrl.replace("%@1", userId);
			jSonUrl = jSonUrl.replace("%@2", bookUid);
			jSonUrl = jSonUrl.replace("%@3", "");
			new BookLendTask().execute(jSonUrl);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		ElevenMain.activityStack.add(this);
		libHelper.currentActivity = this;
		libHelper.activities = ElevenMain.activityStack;

		String titleStr = "NFC 도서 대출/반납";
		libHelper.initLayout(this, titleStr, "false");

		// The spoken prompt is played only when LibraryTTSService is true on the application
		// object.
		if(((LibtechGlobal) getApplicationContext()).LibraryTTSService) {
			SpeechSpeaker speaker = new SpeechSpeaker();
			speaker.speak(this, "대출 또는 반납할 도서에 스마트폰을 1초 이상 올려주세요");
		}
		
		libHelper.switchToVibrateMode(this, "진동");

		// BookLendTask does not use this dialog, because it declares its own progressDialog field
		// that hides this one.
		progressDialog = new ProgressDialog(this); // progressDialog 생성

		// SINGLE_TOP sends tag intents to this running instance through onNewIntent.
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

		// The UID bytes are hex-encoded and sent as the lend request's book UID.
		requestLend(bytesToHex(rawUid));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);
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

	private class BookLendTask extends AsyncTask<String, Integer, JSONObject> {
		/**
		 * Each task builds its own dialog, and onPreExecute and onPostExecute both use this one
		 * rather than the activity's.
		 */
		public ProgressDialog progressDialog = new ProgressDialog(
				NfcBookLend.this);

		JSONObject result = null;

		@Override
		protected JSONObject doInBackground(String... callUrl) {
			try {
				// Any exception leaves result null, which onPostExecute reports as a problem with
				// the institution URL.
				result = JsonFetcher.fetchJson(callUrl[0]);
			} catch (Exception e) { // 연결에 문제가 발생할 경우
				Log.d("Background Task", e.toString());
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				if (jsonObject != null) {
					Toast toast;
					String errMsgStr = jsonObject.get("l_errormessage")
							.toString();
					// An empty l_errormessage is the success case; any other text is the server's
					// message and is shown as is.
					if (!errMsgStr.equals("")) {
						toast = Toast.makeText(NfcBookLend.this, errMsgStr,
								Toast.LENGTH_SHORT);
						toast.show();
					} else {
						Intent response = new Intent(NfcBookLend.this,
								NfcLendBookAction.class);
						// All thirteen keys must be present: the first missing one throws
						// JSONException before startActivity, and the network toast is shown
						// instead. Each value is passed on under its own key name.
						response.putExtra("l_realreg",
								jsonObject.get("l_realreg").toString());
						response.putExtra("l_title", jsonObject.get("l_title")
								.toString());
						response.putExtra("l_author", jsonObject.get("l_author")
								.toString());
						response.putExtra("l_callno", jsonObject.get("l_callno")
								.toString());
						response.putExtra("l_publisher",
								jsonObject.get("l_publisher").toString());
						response.putExtra("l_year", jsonObject.get("l_year")
								.toString());
						response.putExtra("l_isbn", jsonObject.get("l_isbn")
								.toString());
						response.putExtra("l_lenddate",
								jsonObject.get("l_lenddate").toString());
						response.putExtra("l_returdate",
								jsonObject.get("l_returdate").toString());
						response.putExtra("l_status", jsonObject.get("l_status")
								.toString());
						response.putExtra("l_imageurl",
								jsonObject.get("l_imageurl").toString());
						response.putExtra("l_uid", jsonObject.get("l_uid")
								.toString());
						response.putExtra("l_id", jsonObject.get("l_id")
								.toString());

						startActivity(response);
					}
				} else {
					Toast toast = Toast.makeText(NfcBookLend.this,
							"소속기관 URL에 문제가 발생했습니다.", Toast.LENGTH_SHORT);
					toast.show();
				}
			} catch (JSONException e) {
				Toast.makeText(NfcBookLend.this,
						"네트워크 연결상태를 확인해보시기 바랍니다.",
						Toast.LENGTH_SHORT).show();
			}

			// Runs after every branch, since the catch does not rethrow.
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("잠시만 기다려주세요.");
			progressDialog.show();
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling with interruption makes AsyncTask skip onPostExecute for
							// this task.
							cancel(true);
							dialog.dismiss();
						}
					});
		}
	}
}
