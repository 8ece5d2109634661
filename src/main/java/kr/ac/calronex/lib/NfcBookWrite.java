/*
 * Pairs a library book with an NFC tag in two steps. First, camera preview frames go to a ZBar
 * scanner until a barcode is read, and that barcode is looked up on the library server. Then a
 * tapped tag's UID is sent with the looked-up registration number and the stored login so the
 * server can save the pairing. realRegNo links the steps: BookSearchTask sets it, syncBook sends
 * nothing while it is empty, and a successful NfcSyncTask clears it, so each tag needs a fresh
 * scan. The camera is opened in onResume and released in onPause, and the scanning flag ends the
 * one-second autofocus loop once a code is found or the camera is gone.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import support.CameraPreview;
import app.support.JsonFetcher;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcBookWrite extends Activity implements OnClickListener{
	
	NfcAdapter nfcAdapter;
	PendingIntent pendingIntent;
	/**
	 * Matches any tag at all; enableNfcDispatch rebuilds and registers this set.
	 */
	IntentFilter writeTagFilters[];
	/**
	 * Matches NDEF tags carrying any MIME type; registered first in onResume.
	 */
	IntentFilter ndefDetected[];
	Button barcodeButton;
	TextView callNoView;
	TextView titleView;
	TextView authorView;
	TextView publisherView;
	TextView realRegView;
	TextView writeTitleView;
	ProgressDialog progressDialog;
	
	LinearLayout cameraLayout;
	LinearLayout bookTextLayout;
	LinearLayout writeTitleLayout;
	
	ImageScanner scanner;
	private Handler handler;
	private Camera camera;
	private CameraPreview previewView;
	
	private boolean startFlag = false;
	
	Boolean flagged = false;
	String pendingCode = "";
	/**
	 * Registration number of the book from the last successful barcode lookup. While it is empty,
	 * syncBook refuses to send a tag UID.
	 */
	String realRegNo = "";
	LibtechActivity helper = new LibtechActivity();
	
	static {
		// Runs once when the class is loaded, so the native library is in place before onCreate
		// builds the ImageScanner.
		System.loadLibrary("iconv");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    nfcAdapter = NfcAdapter.getDefaultAdapter(this);
	    ElevenMain.activityStack.add(this);
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;
	    helper.initLayout(this,"도서 RFID 동기화","false");
		helper.switchToVibrateMode(this, "진동");
		progressDialog = new ProgressDialog(this);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    handler = new Handler();
	    	scanner = new ImageScanner();
			// In ZBar, a density of 3 scans every third pixel line in each direction, trading some
			// accuracy for faster per-frame scans.
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);

	    // FLAG_ACTIVITY_SINGLE_TOP makes a dispatched tag reach onNewIntent of this running screen
	    // instead of starting a new one.
	    pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	    
	    IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
	    try {
			tagDetected.addDataType("*/*");
		} catch (MalformedMimeTypeException e) {
		}
	    ndefDetected = new IntentFilter[] { tagDetected };
	    writeTagFilters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
	        
	    cameraLayout = (LinearLayout)findViewById(R.id.LayoutNFCCameraviews);
	    bookTextLayout = (LinearLayout)findViewById(R.id.LayoutNFCBookText);
	    writeTitleLayout = (LinearLayout)findViewById(R.id.LayoutNFCWriteTitle);

	    barcodeButton = (Button)findViewById(R.id.butbarcoderead);
	    callNoView = (TextView)findViewById(R.id.txt_rfid_book_callno);
	    titleView = (TextView)findViewById(R.id.txt_rfid_book_title);
	    authorView = (TextView)findViewById(R.id.txt_rfid_book_author);
	    publisherView = (TextView)findViewById(R.id.txt_rfid_book_publishe);
	    realRegView = (TextView)findViewById(R.id.txt_rfid_book_realreg);
	    writeTitleView = (TextView)findViewById(R.id.text_rfid_write_title);
	    
	      barcodeButton.setOnClickListener(this);
	      // Starts with empty detail views and no selected book.
	      resetDetailView();
	    
	}

	
	 @Override
	 public void onClick(View v) {
		 switch (v.getId()) {
		 case R.id.butbarcoderead:{
			 // Clearing first also empties realRegNo, so a tag tapped during a rescan is refused
			 // until a new book is found.
			 resetDetailView();
			 startScan();
		 
		 }
		 
		 }
		 
	 }
	    
	@Override
	protected void onPause() {
	    super.onPause();
	    if (this.nfcAdapter != null)
	    	this.nfcAdapter.disableForegroundDispatch(this);
	    // Frees the camera while the screen is hidden; onResume opens it again.
	    releaseCamera();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    Intent passedIntent = getIntent();
	    if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(passedIntent.getAction())){
	    	// Replaces the launch intent so a later onResume does not see the same NDEF action
	    	// again.
	    	setIntent(new Intent());
	    }
	    // A device without NFC hardware has no adapter, and the screen opens without dispatch.
	    if (this.nfcAdapter != null) {
	    	this.nfcAdapter.enableForegroundDispatch(this, pendingIntent, ndefDetected, null);
	    	// Registers a second dispatch that uses the catch-all TAG_DISCOVERED filter.
	    	enableNfcDispatch();
	    }
	    // onPause releases the camera, so it is opened again here with a new preview.
	    if (camera == null) {
	    	// openCamera returns null when no camera can be opened; startScan then does nothing.
	    	camera = openCamera();
	    	// Keeps autoFocusRunnable refocusing once an autofocus callback arrives.
	    	scanning = true;
		   previewView = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
		    FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreviewNFCbook);
		    // Clears the preview from an earlier resume so only the new one is shown.
		    preview.removeAllViews();
		    preview.addView(previewView);
	    }
	}
	
	
	private void enableNfcDispatch() {
		// Set here but not read anywhere in this class.
		this.dispatchEnabled = true;
		this.writeTagFilters = new IntentFilter[] {
			new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
		};
		
		this.nfcAdapter.enableForegroundDispatch(this, this.pendingIntent, this.writeTagFilters, null);
	}
	private boolean dispatchEnabled = false;
	public void ClickHandler(View view) {
		helper.ClickHandler(view);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// The tag UID alone identifies the tag; no NDEF content is read or written.
		byte[] id = tag.getId();
		String uid = toHex(id);
		// The UID is sent only if a book was scanned first; see syncBook.
		syncBook(uid);
	}
	
	private String toHex(byte[] bytes) {
		//byte[] id에서 한바이트가 들어오면 2자리의 16진수 문자열로 표현하기 위해서.
		String[] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"}; 
		String result = ""; 
	    for(int i=0;i<bytes.length;i++){
	    // Example: byte 0xA5 is -91 as a Java byte; >>4 sign-extends it to -6, and &0x0f gives 10,
	    // so the first digit is "A". The low nibble gives 5, so the result is "A5".
	    result+=hex[(bytes[i]>>4)&0x0f];
	    result+=hex[ bytes[i] &0x0f];
	    }
	    return result;
	}
	
	private void resetDetailView(){
		// Resetting the number, not only the text, stops a tag from being paired with the previous
		// book.
		realRegNo = "";
		callNoView.setText("");
		titleView.setText("");
		authorView.setText("");
		publisherView.setText("");
		realRegView.setText("");
		writeTitleView.setText("");
	}
	
	private void syncBook(String nfcUid){
		String userID = helper.getUserField(this, "아이디");
		String userPW = helper.getUserField(this, "비밀번호");
		String hostUrl = ((LibtechGlobal)this.getApplicationContext()).GLOBAL_STRING_USER_HOST;
		
		// An empty stored ID or password counts as logged out and sends the user to Login.
		if (!userID.equals("") && !userPW.equals("")) {
			String rfidSyncRequestURL = hostUrl + ((LibtechGlobal)this.getApplicationContext()).g_library_get_book_nfcuid_save;
		
			
			// The server URL template holds %@1 to %@4 slots. Only the user ID and password are
			// passed through Uri.encode; the registration number and hex UID are inserted as they
			// are.
			rfidSyncRequestURL = rfidSyncRequestURL.replace("%@1", realRegNo);
			rfidSyncRequestURL = rfidSyncRequestURL.replace("%@2", nfcUid);
			rfidSyncRequestURL = rfidSyncRequestURL.replace("%@3", Uri.encode(userID));
			rfidSyncRequestURL = rfidSyncRequestURL.replace("%@4", Uri.encode(userPW));
			
			// Checked after the URL is built; with no scanned book, a toast asks for a scan first
			// and nothing is sent.
			if ( !realRegNo.equals("") ) {
				new NfcSyncTask().execute(rfidSyncRequestURL);
			}else {
				Toast.makeText(NfcBookWrite.this, "먼저 동기화할 등록번호를 스캔하세요.", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(NfcBookWrite.this, "로그인된 이용자만 이용할 수 있습니다.", Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, Login.class));
		}
	}
	
	private void startScan() {
		if (camera == null) return;
		// A successful scan detached the callback and stopped the preview, so both are restored
		// here before scanning again.
		camera.setPreviewCallback(previewCallback);
		camera.startPreview();
		scanning = true;
		// The first autofocus call starts the loop: each callback reschedules autoFocusRunnable,
		// which focuses again.
		camera.autoFocus(autoFocusCallback);
		
		cameraLayout.setVisibility(View.VISIBLE);
		bookTextLayout.setVisibility(View.GONE);
		writeTitleLayout.setVisibility(View.GONE);
	}
	
	
	private Runnable autoFocusRunnable = new Runnable() {

		@Override
		public void run() {
			// After a scan hit or releaseCamera, scanning is false, so the loop ends without
			// touching a stopped or released camera.
			if (!scanning) {
				return;
			}
			camera.autoFocus(autoFocusCallback);
		}
	};
	
	private void searchBook(String barcode){
		String hostUrl = ((LibtechGlobal)this.getApplicationContext()).GLOBAL_STRING_USER_HOST;
		
		String requestURL = hostUrl + ((LibtechGlobal)this.getApplicationContext()).g_get_bookdata;
		
		// The scanned barcode text fills the %@1 slot unencoded.
		requestURL = requestURL.replace("%@1", barcode);
		new BookSearchTask().execute(requestURL);
	}
	
	PreviewCallback previewCallback = new PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Size size = parameters.getPreviewSize();
			// "Y800" is 8-bit greyscale. The first width×height bytes of the preview frame are its
			// luma plane, so ZBar reads only those.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			
			// Returns the number of symbols found; 0 means no barcode in this frame.
			int result = scanner.scanImage(barcode);
			
			String scanResult = "";
			if(result != 0) {
				// Scanning stops before the lookup so later frames cannot start more searches for
				// the same code.
				scanning = false;
				NfcBookWrite.this.camera.setPreviewCallback(null);
				NfcBookWrite.this.camera.stopPreview();
				SymbolSet syms = scanner.getResults();
				// Each decoded symbol starts its own lookup. With more than one, whichever lookup
				// finishes last sets realRegNo.
				for(Symbol sym : syms) {
					scanResult = sym.getData();
					searchBook(scanResult);
				}
			}
		}
	};
	
	AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Waits 1000 ms before refocusing, so focus repeats about once per second while
			// scanning.
			handler.postDelayed(autoFocusRunnable, 1000);
		}
	};
	
	/**
	 * Any failure to open the camera, such as the camera being in use, yields null instead of an
	 * exception.
	 */
	public static Camera openCamera() {
		try {
			return Camera.open();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Shared by the preview callback, the autofocus loop, startScan and releaseCamera.
	 */
	private boolean scanning = true;
	
	private void releaseCamera() {
		if (camera != null) {
			// Cleared before release so a pending autoFocusRunnable returns early instead of using
			// the released camera.
			scanning = false;
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}
	
	private class BookSearchTask extends AsyncTask< String, Integer, JSONObject> {
		/**
		 * Stays null when the fetch throws, so onPostExecute receives null.
		 */
		JSONObject result = null;
		
	    @Override
	    protected JSONObject doInBackground(String... urls) {
	    	try {
	    		result = JsonFetcher.fetchJson(urls[0]);
	    	}catch(Exception e){
	    		Log.d("Background Task", e.toString());
	    	}
	    	return result;
	    }
	    
	    @Override
	    protected void onPostExecute(JSONObject json) {
	    	try {
	    		Toast toast;
				if (json != null) {
					// A non-empty l_errormessage means the server rejected the lookup; its text is
					// shown and no book is set.
					String errorMessage = json.get("l_errormessage").toString();
					
					if (!errorMessage.equals("")) {
						toast = Toast.makeText(NfcBookWrite.this, errorMessage, Toast.LENGTH_LONG);
						toast.show();
					}else{
						// Stored before the views are filled; the same l_realreg value is also
						// shown below.
						realRegNo = json.get("l_realreg").toString();
						callNoView.setText("분류번호: " +json.get("l_callno").toString());
						titleView.setText("서명: " + json.get("l_title").toString());
						authorView.setText("저자 : " + json.get("l_author").toString());
						publisherView.setText("출판사 : " + json.get("l_publisher").toString());
						realRegView.setText("등록번호 :" + json.get("l_realreg").toString());
						writeTitleView.setText("동기화할 NFC TAG를 읽어주세요.");
						
						// An empty l_realreg means no matching book, so the screen resets and
						// returns to scanning.
						if ( !realRegNo.equals("")) {
							cameraLayout.setVisibility(View.GONE);
							bookTextLayout.setVisibility(View.VISIBLE);
							writeTitleLayout.setVisibility(View.VISIBLE);
						}else{
							resetDetailView();
							startScan();
							toast = Toast.makeText(NfcBookWrite.this, "검색된 도서가 없습니다.", Toast.LENGTH_LONG);
							toast.show();
						}	
					}
				}else{
					// A null result means the fetch itself failed.
					toast = Toast.makeText(NfcBookWrite.this, "소속기관 URL에 문제가 발생되었습니다.", Toast.LENGTH_LONG);
					toast.show();
				}
			} catch (JSONException e) {
				Toast.makeText(NfcBookWrite.this, 
						" 모바일 네크워크 및 서버 네트워크에  " + "연결상태가 좋지 않습니다.", Toast.LENGTH_LONG).show();
				Log.e("log_tag", "Error parsing data "+e.toString());
			}
	    	// Runs on every path, including the JSON error path.
	    	progressDialog.dismiss();
	    }
	    
		@Override
	    protected void onPreExecute() {
	    	progressDialog.setMessage("서지정보 검색중 잠시만 기다려주세오.");
	    	progressDialog.show();
			// Cancelling the dialog cancels the task, and a cancelled AsyncTask skips
			// onPostExecute.
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					BookSearchTask.this.cancel(true);
					dialog.dismiss();
				}
			});
	    }
	}
	
	private class NfcSyncTask extends AsyncTask< String, Integer, JSONObject> {
		JSONObject result = null;
		
		@Override
		protected JSONObject doInBackground(String... urls) {
			try {
				result = JsonFetcher.fetchJson(urls[0]);
			}catch(Exception e){
				Log.d("Background Task", e.toString());
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				String result = "";
				try {
					// The server reports success as a "success" field whose text must equal
					// "true"; anything else counts as failure.
					result = json.get("success").toString();
				} catch (JSONException e) {
					Log.e("log_libraryurl", "Error parsing data "+e.toString());
					// A missing "success" key is treated as failure.
					result = "false";
				}
				if (result.equals("true")) {
					// Clears the selected book so the next tag needs a fresh barcode scan.
					realRegNo = "";
					writeTitleView.setText("도서 동기화 작업이 완료되었습니다.");
					Toast.makeText(NfcBookWrite.this, "도서 동기화 작업이 완료되었습니다.", Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
					return;
				}
			}
			// Reached for a null reply and for any success value other than "true".
			Toast.makeText(NfcBookWrite.this, "도서 동기화 작업에 실패했습니다.", Toast.LENGTH_LONG).show();
			progressDialog.dismiss();
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("동기화 작업중입니다. 잠시만 기다려주세요.");
			progressDialog.show();
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					NfcSyncTask.this.cancel(true);
					dialog.dismiss();
				}
			});
		}
		
	}
}
