/*
 * Shows a borrowed book's details, which are passed in the launching intent's extras, and loads
 * its cover image in the background. When an NFC tag is tapped, the tag UID is turned into hex and
 * sent with the stored user ID and the lend record id (lendId) in one lend request. The server's
 * message is shown as a toast. onCreate must read the extras before any tag arrives, because
 * lendBook uses lendId. NFC foreground dispatch is registered in onResume and dropped in onPause.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.support.JsonFetcher;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcLendBookAction extends Activity{
	
	NfcAdapter nfcAdapter;
	PendingIntent pendingIntent;
	IntentFilter writeTagFilters[];
	IntentFilter ndefDetected[];
	LibtechActivity helper;
	
	private boolean scanEnabled = false;
	private boolean dispatchEnabled = false;
	
	String tagText = "";
	String lendId = "";

	
	String coverUrl = "";
	String realReg = "";
	String title = "";
	String author = "";
	String callNo = "";
	String publisher = "";
	String year = "";
	String isbn = "";
	String status = "";
	String lendDate  = "";
	String returnDate = "";
	String userUid = "";
	

	public NfcLendBookAction(){
		// Built at construction so onCreate can set the helper's fields before calling initLayout.
		helper = new LibtechActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    nfcAdapter = NfcAdapter.getDefaultAdapter(this);
	    ElevenMain.activityStack.add(this);
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;
	    helper.initLayout(this, "NFC 대출/반납 간략정보", "false");
	    
	    // FLAG_ACTIVITY_SINGLE_TOP sends tags to onNewIntent of this running screen.
	    pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	    
	    IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
	    try {
			tagDetected.addDataType("*/*");
		} catch (MalformedMimeTypeException e) {
		}
	    ndefDetected = new IntentFilter[] { tagDetected };
	    writeTagFilters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
	    
	    //Intent에서 검색한 도서 데이터 들고오기
		Intent i = getIntent();
		// Each field is null when its extra is missing; later steps use them as given.
		coverUrl = i.getStringExtra("l_imageurl");
		realReg = i.getStringExtra("l_realreg");
		title = i.getStringExtra("l_title");
		author = i.getStringExtra("l_author");
		callNo = i.getStringExtra("l_callno");
		publisher = i.getStringExtra("l_publisher");
		year = i.getStringExtra("l_year");
		isbn = i.getStringExtra("l_isbn");
		status = i.getStringExtra("l_status");
		lendDate = i.getStringExtra("l_lenddate");
		returnDate = i.getStringExtra("l_returdate");
		userUid = i.getStringExtra("l_uid");
		lendId = i.getStringExtra("l_id");
		
		TextView txtCallNo = (TextView)findViewById(R.id.txt_book_callno);
		TextView txtTitle = (TextView)findViewById(R.id.txt_book_title);
		TextView txtAuthor = (TextView)findViewById(R.id.txt_book_author);
		TextView txtPublisher = (TextView)findViewById(R.id.txt_book_publishe);
		TextView txtYear = (TextView)findViewById(R.id.txt_book_year);
		TextView txtIsbn = (TextView)findViewById(R.id.txt_book_isbn);
		TextView txtRealReg = (TextView)findViewById(R.id.txt_book_realreg);
		TextView txtLendDate = (TextView)findViewById(R.id.txt_lenddate);
		TextView txtReturnDate = (TextView)findViewById(R.id.txt_retundate);
		
		CoverImageTask coverImageTask = new CoverImageTask();
		// Runs in the background; until it finishes, the ImageView keeps its layout default.
		coverImageTask.execute(coverUrl);
		
		txtCallNo.setText("분류번호: "+callNo);
		txtTitle.setText("서명: " + title);
		txtAuthor.setText("저자명: "+ author);
		txtPublisher.setText("출판사: "+ publisher);
		txtYear.setText("출판년: " + year);
		// With an empty ISBN, that row keeps its layout text.
		if(!isbn.equals("")){
			txtIsbn.setText("ISBN"+ isbn);
		}
		txtRealReg.setText("등록번호: " +realReg);
		txtLendDate.setText("대출일: " + lendDate);
		txtReturnDate.setText("반납일: "+returnDate);
	}


	@Override
	protected void onPause() {
	    super.onPause();
	    if (this.nfcAdapter != null)
	    	this.nfcAdapter.disableForegroundDispatch(this);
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
	    	// Also registers the catch-all TAG_DISCOVERED filter.
	    	enableNfcDispatch();
	    }
	}
	
	
	private void enableNfcDispatch() {
		this.dispatchEnabled = true;
		this.writeTagFilters = new IntentFilter[] {
			new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
		};
		
		this.nfcAdapter.enableForegroundDispatch(this, this.pendingIntent, this.writeTagFilters, null);
	}

	public void ClickHandler(View view) {
		helper.ClickHandler(view);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		byte[] id = tag.getId();
		// Any tag triggers a lend request at once; there is no confirmation step.
		String uid = toHex(id);
		lendBook(uid);
	}
	
	private String toHex(byte[] bytes) {
		//byte[] id에서 한바이트가 들어오면 2자리의 16진수 문자열로 표현하기 위해서.
		String[] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"}; 
		String result = ""; 
	    for(int i=0;i<bytes.length;i++){
	    // Example: byte 0x80 is -128; >>4 gives -8, and &0x0f gives 8, so the high digit is "8".
	    // The low nibble gives 0, so the result is "80".
	    result+=hex[(bytes[i]>>4)&0x0f];
	    result+=hex[ bytes[i] &0x0f];
	    }
	    return result;
	}
	
	public void lendBook(String uid) {
		String hostUrl = ((LibtechGlobal)this.getApplicationContext()).GLOBAL_STRING_USER_HOST;
		// With no host configured, no request is sent and no message is shown.
		if (!hostUrl.equals("")) {
			String userId = helper.getUserField(this, "아이디");
			String lendBookRequestURL = hostUrl + ((LibtechGlobal)this.getApplicationContext()).g_get_lend_book;
			
			// The user ID and UID fill %@1 and %@2 unencoded, %@3 is always emptied, and lendId
			// fills %@4.
			lendBookRequestURL = lendBookRequestURL.replace("%@1", userId);
			lendBookRequestURL = lendBookRequestURL.replace("%@2", uid);
			lendBookRequestURL = lendBookRequestURL.replace("%@3", "");
			lendBookRequestURL = lendBookRequestURL.replace("%@4", lendId);			
			new LendRequestTask().execute(lendBookRequestURL);
		}
	}

	private class LendRequestTask extends AsyncTask< String, Integer, JSONObject> {
		JSONObject result = null;
		
		@Override
		protected JSONObject doInBackground(String... urls) {
			try {
				// Any fetch error is logged and leaves result null.
				result = JsonFetcher.fetchJson(urls[0]);
			}catch(Exception e){
				Log.d("Background Task", e.toString());
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			Toast toast;
			try {
				if (json != null) {
					// The server's l_message text is shown whether the lend succeeded or not.
					String message = json.get("l_message").toString();
					
					toast = Toast.makeText(NfcLendBookAction.this, message, Toast.LENGTH_SHORT);
				}else{
					// A null reply means the fetch itself failed.
					toast = Toast.makeText(NfcLendBookAction.this, "소속기관 URL에 문제가 발생되었습니다.", Toast.LENGTH_SHORT);
				}
				toast.show();
			} catch (JSONException e) {
				Toast.makeText(NfcLendBookAction.this, 
						" 모바일 네크워크 및 서버 네트워크에  " + "연결상태가 좋지 않습니다.", Toast.LENGTH_SHORT).show();
				Log.e("log_tag", "Error parsing data "+e.toString());
			}
		}
		
		
	}

	private class CoverImageTask extends AsyncTask< String, Integer, Bitmap> {
		Bitmap bm = null;
		
		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				// An empty or malformed coverUrl throws here, so the catch below logs the error
				// and null is returned.
				URL imageURL = new URL(urls[0]);
				InputStream imageStream = imageURL.openStream();
				bm = BitmapFactory.decodeStream(imageStream);
				// Closed only when decoding returns normally; a thrown exception skips this line.
				imageStream.close();
			}catch(Exception e){
				try {
					Log.e("log_bitmap", "Error parsing data "+e.toString());
				} catch (Exception e1) {
					Log.d("Background Task", e1.toString());
				}
			}
			// Null when the download or decoding failed.
			return bm;
		}
		
		@Override
		protected void onPostExecute(Bitmap bm) {			
			try {
				ImageView imageView = (ImageView)findViewById(R.id.bookimg);
				// A null bitmap clears the ImageView.
				imageView.setImageBitmap(bm);
			} catch (Exception e) {
				Log.e("log_image", e.toString());
			}
		}
	}
}
