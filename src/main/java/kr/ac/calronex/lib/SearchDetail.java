/*
 * Shows one book record fetched as JSON by its mast id. showDetail fills the labelled text views,
 * the cover image and a list of holdings, and attaches BookItemClickListener so that tapping a
 * holding opens a reserve or detail dialog. Buttons and context menus are routed through onClick
 * and onContextItemSelected to open the linked document, the shelf-location page or the ISBN page,
 * to save to the user's folder, to share text, or to reload the screen with the parent record.
 * Request URLs are built by replacing %@ placeholders in LibtechGlobal templates, with login data
 * taken from the LibtechUser preferences.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.support.JsonFetcher;
import app.support.KakaoLinkSender;
import app.support.SpeechSpeaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDetail extends ListActivity implements View.OnClickListener {
	/**
	 * dialog is the current holding dialog, replaced on every row tap and cancelled by the
	 * listener classes; searchDialog is built once in setupSearchDialog.
	 */
	AlertDialog dialog, searchDialog;
	private EditText searchInput;

	private LinearLayout detailLayout;
	private ListView resultList;
	
	private ImageView coverImage;
	/**
	 * These are package-visible so BookItemClickListener can copy their texts. The visibility of
	 * seriesView also tells the dialog and the share text whether a series line exists.
	 */
	TextView callNoView, titleView, authorView, publisherView, yearView, seriesView;
	private TextView naviUrlView;
	private Button motherInfoButton;

	LibtechActivity helper = new LibtechActivity();

	public String bookMastId;
	/**
	 * This keeps the id from the intent. The share link uses it even after showDetail(motherId)
	 * has reloaded the views with the parent record.
	 */
	private String mastId = "";
	private String motherId = "";

	public URL imageUrl;
	public String linkUrl;
	public String isbn;
	
	/**
	 * The field is static, so all instances share it; BookItemClickListener sets it before each
	 * dialog is built.
	 */
	protected static String reserveType;

	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ElevenMain.activityStack.add(this);
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;
		helper.initLayout(this, "상세정보", "true");

		TextView textView = (TextView) findViewById(R.id.defaulttext);
		textView.setText("상세정보");

		Intent intent = getIntent();
		// mastid selects the record to load, and motherid controls the parent-record button.
		mastId = intent.getStringExtra("mastid");
		motherId = intent.getStringExtra("motherid");

		setupSearchDialog();

		detailLayout = (LinearLayout) findViewById(R.id.item_detail_layout);
		resultList = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(detailLayout);
		registerForContextMenu(resultList);

		coverImage = (ImageView) findViewById(R.id.detailimg);
		callNoView = (TextView) findViewById(R.id.item_detail_callno);
		titleView = (TextView) findViewById(R.id.item_detail_title);
		authorView = (TextView) findViewById(R.id.item_detail_author);
		publisherView = (TextView) findViewById(R.id.item_detail_publishe);
		yearView = (TextView) findViewById(R.id.item_detail_year);
		seriesView = (TextView) findViewById(R.id.item_detail_773);
		naviUrlView = (TextView) findViewById(R.id.item_detail_booknaviurl);

		Button naverBtn = (Button) findViewById(R.id.item_detail_naver_detail);
		Button booknaviBtn = (Button) findViewById(R.id.item_detail_booknavi);
		Button myfolderBtn = (Button) findViewById(R.id.item_detail_myfoldersave);
		Button linkBtn = (Button) findViewById(R.id.item_detail_linkUrl);
		Button kakaotalkBtn = (Button) findViewById(R.id.item_detail_kakaotalk);
		
		motherInfoButton = (Button) findViewById(R.id.item_detail_motherInfo);

		// When motherid is absent, the button keeps its layout visibility and gets no click
		// listener; an empty value hides it.
		if (motherId != null) {
			if (!motherId.equals("")) {
				motherInfoButton.setVisibility(View.VISIBLE);
				motherInfoButton.setOnClickListener(this);
			} else {
				motherInfoButton.setVisibility(View.GONE);
			}
		}

		coverImage.setOnClickListener(this);
		booknaviBtn.setOnClickListener(this);
		naverBtn.setOnClickListener(this);
		myfolderBtn.setOnClickListener(this);
		linkBtn.setOnClickListener(this);
		kakaotalkBtn.setOnClickListener(this);

		// The shelf-location button is hidden when the global flag is off. onClick and the context
		// menu check the same flag again.
		if (!((LibtechGlobal) getApplicationContext()).GLOBAL_BOOLEAN_BOOKNAVI_SERVICE) {
			booknaviBtn.setVisibility(View.GONE);
		}
		// If the fetch fails, the labels keep their layout text and the holdings list is empty.
		showDetail(mastId);

	}

	/**
	 * Chooses how to open linkUrl from the text after its last slash. .hwp files are downloaded
	 * and handed to any app for that type. Office, PDF and TIFF names go through the Google Docs
	 * viewer with the whole link URL-encoded; for example, a link ending in report.pdf becomes
	 * gview?url= followed by the encoded link. Everything else opens directly as a browsable view.
	 * A query string after the extension changes the name, which then falls to the direct branch.
	 */
	private void openDocument() {
		File file = new File(linkUrl);
		if (file.getName().endsWith(".hwp")) {
			try {
				// downloadFile reports failure by returning false rather than throwing, so a
				// failed download ends here with a toast.
				if (!downloadFile(linkUrl)) {
					Toast.makeText(this, "파일을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				// This fixed path is the same file that downloadFile writes.
				intent.setDataAndType(
						Uri.parse("file:///sdcard/filename.hwp"),
						"application/hwp");
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// 실행할 수 있는 어플리케이션이 없음.
				Toast.makeText(this,
						"해당파일을 실항할 수 있는 어플리케이션이 없습니다.\n파일을 열 수 없습니다.",
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else {
			file = new File(linkUrl);
			Intent intent = null;
			if (file.getName().endsWith(".pdf") || file.getName().endsWith(".ppt") || file.getName().endsWith(".pptx")
					|| file.getName().endsWith(".xls") || file.getName().endsWith(".xlsx")
					|| file.getName().endsWith(".tif") || file.getName().endsWith(".tiff")
					|| file.getName().endsWith(".doc") || file.getName().endsWith(".docx") ) {
				String viewer_url = "https://docs.google.com/gview?url=" + Uri.encode(linkUrl);
				intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(viewer_url));// Google Docs로 해당
			// 파일 불러오기(문서만)
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(linkUrl));
			}
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			startActivity(intent);
		}
	}

	/**
	 * Passes the text of naviUrlView, as set by showDetail, to the web view activity as the
	 * shelf-location URL.
	 */
	private void openBookNavi() {
		Intent intent = new Intent(SearchDetail.this, librarywebview.class);
		intent.putExtra("searchpoint", "BookNavi");
		intent.putExtra("booknaviurl", this.naviUrlView.getText().toString());
		startActivity(intent);
	}

	/**
	 * An empty key never starts a search. A non-empty key is sent both as the search key and as
	 * the header title of the list screen.
	 */
	private void searchBooks(String sKey) {
		if (!sKey.equals("")) {
			Intent searchIntent = new Intent(SearchDetail.this, SearchList.class);
			searchIntent.putExtra("searchkey", sKey);
			searchIntent.putExtra("headtitle", sKey);
			startActivity(searchIntent);
		} else {
			Toast.makeText(SearchDetail.this, "검색어가 없습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replaces %@ in the detail template with the given id and fetches the record. It is called
	 * again with motherId to show the parent record in the same views.
	 */
	private void showDetail(String mastId) {
		String apiUrl = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_HOST
				+ ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_DETAIL_BOOK.replace("%@", mastId);
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

		JSONObject json = JsonFetcher.fetchJson(apiUrl);
		// A failed fetch (null) takes the same path as an answer that cannot be read.
		if (json == null) json = new JSONObject();
		try {
			
			// The cover is loaded in its own try block, so a missing or unreadable image leaves
			// bmp null, which clears the image view, while the text fields still load.
			Bitmap bmp = null;
			try {
				this.imageUrl = new URL(json.get("libtechDetailsStringBookImageUrl").toString());
				InputStream imageStream = this.imageUrl.openStream();
				bmp =  BitmapFactory.decodeStream(imageStream);
				imageStream.close();
			} catch (Exception e) {
				Log.e("log_bitmap", "Error parsing data " + e.toString());
			}
			coverImage.setImageBitmap(bmp);
			// From here on, a missing key throws JSONException, which skips all remaining fields
			// and holdings. The adapter below is still set with whatever rows were added before
			// the exception.
			callNoView.setText("분류번호 : " + json.getString("libtechDetailsStringCallno"));
			titleView.setText("서명 : " + json.getString("libtechDetailsStringBookTitle"));
			authorView.setText("저자 : " + json.getString("libtechDetailsStringBookAuthor"));
			publisherView.setText("출판사 : " + json.getString("libtechDetailsStringPublisher"));
			yearView.setText("출판년도 : " + json.getString("libtechDetailsStringYear"));
			// Only record type AA shows the series line. Nothing here makes seriesView visible
			// again, so once it is hidden it stays hidden when the parent record is loaded.
			if (json.getString("libtechDetailsStringBookRecordType").equals("AA")) { // 수록지명
				seriesView.setText("수록지명 : " + json.getString("libtechDeatilsStringl_773"));
			} else {
				seriesView.setVisibility(View.GONE);
			}
			naviUrlView.setText(json.getString("libtechDetailsStringBookNaviLinkUrl"));
			linkUrl = json.getString("libtechDetailsStringBookLinkUrl");
			isbn = json.getString("libtechDetailsStringISBN");
			bookMastId = json.getString("libtechDetailsStringMastid");

			// The open-document button is hidden only when the link is empty; it is never shown
			// again here.
			if (TextUtils.isEmpty(linkUrl)) {
				Button linkBtn = (Button) findViewById(R.id.item_detail_linkUrl);
				linkBtn.setVisibility(View.GONE);
			} 
			
			// When the global TTS flag is set, the labelled title and author are read aloud.
			if( ((LibtechGlobal) getApplicationContext()).LibraryTTSService ) {
				// 글자를 읽는다
				String textForTTSRead = "서명 " + titleView.getText() + "  저자 " +  authorView.getText();
				
				SpeechSpeaker speaker = new SpeechSpeaker();
				speaker.speak(SearchDetail.this, textForTTSRead);
			} // if

			// Each holding becomes one map for the list. When l_lend_html is empty, lend_htmlTemp
			// stays empty and the row is not reservable. Otherwise l_lend_html is kept with its
			// red span tags removed, and lend_htmlTemp becomes the reservable marker that
			// BookItemClickListener checks for.
			JSONArray jArray = json.getJSONArray("libtechArrayBookNumberList");
			for (int i = 0; i < jArray.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();

				JSONObject holding = jArray.getJSONObject(i);
				String lend_html, status_html, lend_htmlTemp;
				if (holding.getString("l_lend_html").equals("")) {
					status_html = holding.getString("l_status_html2");
					lend_htmlTemp = holding.getString("l_lend_html");
					lend_html = holding.getString("l_lend_html");
				} else {
					status_html = holding.getString("l_status_html2");
					lend_html = holding.getString("l_lend_html").replace("<span class='textcolorred'>", "").replace("</span>", "");
					lend_htmlTemp = "(예약가능)";
				}
				// The literal text null is shown as blank. For example, l_special null, l_volume
				// v.1 and l_copy c.2 give two spaces, then v.1, two spaces, then c.2.
				String ltempSpecial = holding.getString("l_special");
				if (ltempSpecial.equals("null")) {
					ltempSpecial = "";
				}
				map.put("realreg", holding.getString("l_realreg"));
				map.put("book_special_volume_copy", ltempSpecial + "  " + holding.getString("l_volume") + "  " + holding.getString("l_copy"));
				map.put("realreg", holding.getString("l_realreg"));
				// holding_html and ash_code are added only when present and not JSON null, so rows
				// without them leave those cells unset.
				if (!holding.isNull("l_holding_html")) {
					if (holding.getString("l_holding_html") != null) {
						map.put("holding_html", holding.getString("l_holding_html"));
					}
				}
				map.put("status_html", status_html);
				map.put("lend_htmlTemp", lend_htmlTemp);
				map.put("lend_html", lend_html);
				if (!holding.isNull("l_ahs_code")) {
					if (holding.getString("l_ahs_code") != null) {
						map.put("ash_code", holding.getString("l_ahs_code"));
					}
				}
				mylist.add(map);
			}

		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

		// The keys and view ids are paired by their position in the two arrays.
		ListAdapter adapter = new SimpleAdapter(this, mylist, R.layout.searchdetail_listview, 
				new String[] { "realreg", "book_special_volume_copy", "holding_html", "status_html", "lend_htmlTemp", "lend_html" }, 
				new int[] { R.id.item_realreg, R.id.item_book_special_volume_copy, R.id.item_holding_html, R.id.item_status_html, R.id.item_lend_html, R.id.item_lend_htmltemp });
		setListAdapter(adapter); // 여기서 아예 자료를 담아버리자 이거야. mylist
		final ListView lv = getListView(); 
		lv.setTextFilterEnabled(true);		
		
		// A new listener is attached on every call and captures the id passed in. After the parent
		// record is loaded, taps therefore reserve against motherId.
		lv.setOnItemClickListener(new BookItemClickListener(this, lv, mastId));

	} // end method()

	private void saveToMyFolder() {
		SharedPreferences pref = getSharedPreferences("LibtechUser",
				Activity.MODE_PRIVATE);
		String userid = pref.getString("userid", "");
		String userpassword = pref.getString("userpassword", ""); // string의
																	// 값을 불러옴
		if (userid.equals("")) {
			Toast.makeText(SearchDetail.this, "로그인 사용하시길 바랍니다.", Toast.LENGTH_SHORT).show();
		} else {
			String resUrl = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_HOST + ((LibtechGlobal) getApplicationContext()).GLOBAL_MYFOLDER_SAVE
					.replace("%@1", this.bookMastId)
					.replace("%@2", Uri.encode(userid))
					.replace("%@3", Uri.encode(userpassword));

			JSONObject json = JsonFetcher.fetchJson(resUrl);
			if (json == null) json = new JSONObject();
			try {
				Toast.makeText(SearchDetail.this,
						json.get("ProcessOk").toString(), Toast.LENGTH_SHORT)
						.show();
			} catch (JSONException e) {
				Log.e("log_tag", "Error parsing data " + e.toString());
			}
		}
	}

	/**
	 * Sends isbn as loaded by showDetail; it stays null if the record did not load.
	 */
	final void openIsbnDetail() {
		Intent intent = new Intent(SearchDetail.this, librarywebview.class);
		intent.putExtra("searchpoint", "네이버상세정보");
		intent.putExtra("ISBN", isbn);
		startActivity(intent);
	}

	/**
	 * Builds the search dialog once. The search button and the keyboard search action both run
	 * searchBooks on the typed text. The voice button starts speech recognition with request code
	 * 1234, and onActivityResult turns that result into a search. btnresearch only shows this
	 * prebuilt dialog.
	 */
	private void setupSearchDialog() {
		searchInput = new EditText(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("검색어를 입력하세요 ")
				.setPositiveButton("검색",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								searchBooks(searchInput.getText().toString());
							}
						})
				.setNeutralButton("음성검색",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Intent intent = new Intent(
											RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
									intent.putExtra(
											RecognizerIntent.EXTRA_LANGUAGE_MODEL,
											RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
									startActivityForResult(
											intent,
											1234);

								} catch (ActivityNotFoundException e) {
									Toast.makeText(SearchDetail.this,
											"Activity Not Found",
											Toast.LENGTH_LONG).show();
								}
							}
						})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SearchDetail.this.searchDialog.cancel();
					}
				}).setView(searchInput);
		searchDialog = builder.create();

		Button btnresearch = (Button) findViewById(R.id.btnresearch);
		btnresearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchDialog.show();
			}
		});

		searchInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							searchBooks(searchInput.getText().toString());
						}
						// Returning false lets the keyboard continue its default handling of the
						// action.
						return false;
					}
				});

	}

	final void reserveBook(String mastid, String realreg, String typeOfReserve) {
		SharedPreferences pref = getSharedPreferences("LibtechUser",
				Activity.MODE_PRIVATE);
		String username = pref.getString("username", "");
		if (username.equals("")) {
			Toast.makeText(SearchDetail.this, "로그인 후 예약이 가능합니다.",
					Toast.LENGTH_SHORT).show();
		} else {
			String userid = pref.getString("userid", "");
			String userpassword = pref.getString("userpassword", ""); // string의
																		// 값을
																		// 불러옴

			String resUrl = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_HOST + ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_RESERVE
					.replace("%@1", typeOfReserve)
					.replace("%@2", mastid)
					.replace("%@3", realreg)
					.replace("%@4", Uri.encode(userid))
					.replace("%@5", Uri.encode(userpassword));

			submitReservation(resUrl);
		}

	}
	
	private void submitReservation(String userUrl) {
		new ReserveTask().execute(userUrl);
	}

	/**
	 * Fetches off the main thread and reports back on it. A null result, from a failed fetch or a
	 * caught exception, shows nothing. Otherwise a non-empty ProcessOk confirms with the stored
	 * user name, an empty one shows ProcessError, and a missing key is only logged.
	 */
	private class ReserveTask extends AsyncTask<String, Integer, JSONObject> {
		JSONObject json = null;

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				json = JsonFetcher.fetchJson(params[0]);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					SharedPreferences pref = getSharedPreferences("LibtechUser", Activity.MODE_PRIVATE);
					String username = pref.getString("username", "");
					Toast toast = null;
					if (!result.get("ProcessOk").toString().equals("")) {
						toast = Toast.makeText(SearchDetail.this, username
								+ "님 예약이 되었습니다.", Toast.LENGTH_SHORT);
					} else {
						toast = Toast.makeText(SearchDetail.this, result.get(
								"ProcessError").toString(), Toast.LENGTH_LONG);
					}
					toast.show();
				} catch (JSONException e) {
					Log.e("log_tag", "Error parsing data " + e.toString());
				}
			}
		}
	}

	/**
	 * Click handlers declared in the layout are handed to the helper.
	 */
	public void ClickHandler(View view) {
		helper.ClickHandler(view);
	} // end method()

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only successful results for the voice request code are handled, and the first match
		// becomes the search key.
		if (requestCode == 1234
				&& resultCode == RESULT_OK) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String textMatchList = matches.get(0);

			// 검색시작
			searchBooks(textMatchList);

			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Both the cover image and the detail button open the
		// ISBN page, or show a toast when the record has no isbn.
		String message; 
		// 자세히 보기
		if (v.getId() == R.id.detailimg
				|| v.getId() == R.id.item_detail_naver_detail) {
			if (isbn != null) {
				openIsbnDetail();
				return;
			} else {
				message = "현도서는 상세정보가 없습니다.";
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.item_detail_booknavi) { // 서가위치보기
			if (((LibtechGlobal) getApplicationContext()).GLOBAL_BOOLEAN_BOOKNAVI_SERVICE) {
				openBookNavi();
			} else {
				message = "위치정보를 지원하고 있지 않습니다.";
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.item_detail_myfoldersave) { // 마이폴더 저장
			saveToMyFolder();
		} else if (v.getId() == R.id.item_detail_linkUrl) { // 원문보기
			openDocument();
		} else if (v.getId() == R.id.item_detail_kakaotalk) { // Kakao Link
			// Sharing stops early if the messaging app is not installed. The text joins the
			// labelled lines with CRLF, adds the series line only when it is visible, and ends
			// with a link built from the host and the mastId from the intent.
			KakaoLinkSender sender = KakaoLinkSender
					.getInstance(SearchDetail.this.getApplicationContext());
			if (!sender.isInstalled()) {
				Toast.makeText(this, "Not installed KakaoTalk.",
						Toast.LENGTH_SHORT).show();
				return;
			}
			String host = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_HOST;
			if (isbn != null) {
				String extpath = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_NAVER_DETAIL_URL
						.replace("%@", isbn);
				String urlStr = "도서 소개[내용] : " + host + extpath;
			}

			String textLine = callNoView.getText().toString() + "\r\n";
			textLine += titleView.getText().toString() + "\r\n";
			textLine += authorView.getText().toString() + "\r\n";
			textLine += publisherView.getText().toString() + "\r\n";
			if( seriesView.getVisibility() == View.VISIBLE ) {
				textLine += seriesView.getText().toString() + "\r\n";
			} // if
			textLine += "도서 상세정보 : " + host + "/Search/Detail/" + this.mastId + "\r\n";
			sender.sendText(textLine);
			
		} else if (v.getId() == R.id.item_detail_motherInfo) { // 모태서 보기
			// Hides its own button, then reloads every view and the holdings list with the parent
			// record.
			motherInfoButton.setVisibility(View.GONE);
			showDetail(motherId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Matches on the item's title, so each title here must equal the one added in
		// onCreateContextMenu. The first three titles act and the rest only show a toast, while
		// unknown titles return false so other handlers can run.
		if (item.getTitle().equals("상세정보 보기")) {
			openIsbnDetail();

		} else if (item.getTitle().equals("서가위치 정보 보기")) {
			openBookNavi();

		} else if (item.getTitle().equals("마이폴더 저장")) {
			saveToMyFolder();

		} else if (item.getTitle().equals("기분좋은 예감")) {

			Toast.makeText(this, item.getTitle() + "로 이동", Toast.LENGTH_SHORT)
					.show();

		} else if (item.getTitle().equals("서평,태그 입력")) {

			Toast.makeText(this, item.getTitle() + "로 이동", Toast.LENGTH_SHORT)
					.show();

		} else if (item.getTitle().equals("원문보기")) {

			Toast.makeText(this, item.getTitle() + "로 이동", Toast.LENGTH_SHORT)
					.show();

		} else if (item.getTitle().equals("예약하기")) {

			Toast.makeText(this, item.getTitle() + "로 이동", Toast.LENGTH_SHORT)
					.show();

		} else if (item.getTitle().equals("대출신청 하기")) {

			Toast.makeText(this, item.getTitle() + "로 이동", Toast.LENGTH_SHORT)
					.show();

		} else if (item.getTitle().equals("우선정리 요청")) {

			Toast.makeText(this, item.getTitle() + "로 이동", Toast.LENGTH_SHORT)
					.show();

		} else if (item.getTitle().equals("서가에 없는도서 신청")) {
			Toast.makeText(this, item.getTitle() + "로 이동", Toast.LENGTH_SHORT)
					.show();
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		// 이부분에서 어뎁터 뷰를 구분을 해서
		if (view.equals(detailLayout)) {
			menu.setHeaderTitle("Book Detail Navigator");
			if (isbn != null) {
				menu.add(Menu.NONE, view.getId(), Menu.NONE, "상세정보 보기");
			}
			if (((LibtechGlobal) getApplicationContext()).GLOBAL_BOOLEAN_BOOKNAVI_SERVICE) {
				menu.add(Menu.NONE, view.getId(), Menu.NONE, "서가위치 정보 보기");
			}
			menu.add(Menu.NONE, view.getId(), Menu.NONE, "마이폴더 저장");
			menu.add(Menu.NONE, view.getId(), Menu.NONE, "기분좋은 예감");
			menu.add(Menu.NONE, view.getId(), Menu.NONE, "서평,태그 입력");
			menu.add(Menu.NONE, view.getId(), Menu.NONE, "원문보기");
		} else if (view.equals(resultList)) {
			menu.setHeaderTitle("Book Detail Navigator");
			menu.add(Menu.NONE, view.getId(), Menu.NONE, "예약하기");
			menu.add(Menu.NONE, view.getId(), Menu.NONE, "대출신청 하기");
			menu.add(Menu.NONE, view.getId(), Menu.NONE, "우선정리 요청");
			menu.add(Menu.NONE, view.getId(), Menu.NONE, "서가에 없는도서 신청");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		helper.createOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);

	} // end method()

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The helper gets the item only when the superclass did not handle it.
		return super.onOptionsItemSelected(item)
				|| helper.handleMenuItem(this, item, "");
	}

	// 다운로드 함수
	public boolean downloadFile(String fileUrl) {
		// Saves fileUrl as filename.hwp, replacing any earlier copy. It returns true only when a
		// 200 response has been copied to the end; any other status or any exception returns false
		// without a message.
		try {
			URL url = new URL(fileUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Set connection parameters.
			conn.setConnectTimeout(10000);
			conn.setUseCaches(false);

			// Make GET request.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

				InputStream inputStream = null;
				OutputStream outputStream = null;

				// SD 카드에 파일 저장하기 권한 필요
				File file = new File("/sdcard/", "filename.hwp");
				if (file.exists()) {

					file.delete();
				}

				outputStream = new FileOutputStream(file);
				inputStream = conn.getInputStream();
				int read = 0;
				// Copies in 1024-byte chunks until read returns no more data.
				byte[] bytes = new byte[1024];
				while ((read = inputStream.read(bytes)) > 0) {
					outputStream.write(bytes, 0, read);

				}
				outputStream.close();
				inputStream.close();
				conn.disconnect();
				return true;
			}
			conn.disconnect();
		} catch (Exception ex) {

		}
		return false;
	}

}// end class
