/*
 * Runs the book-request screen, a list activity with three tabs: the user's current requests, a
 * paged search list, and a barcode tab that reads an ISBN through the camera with zbar and lets
 * the user save the found book as a request. onCreate sends a user with no stored name to Login;
 * otherwise camera permission leads to initCameraScanner, which loads the stored credentials,
 * builds the preview and scanner, and then calls setupTabs and setupTabContent. Each server call
 * fills a LibtechGlobal URL template by replacing %@ placeholders and reads the JSON that
 * JsonFetcher returns. currentTab is shared state that decides what setupTabContent wires up and
 * what a list click does.
 */
package kr.ac.calronex.lib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import support.CameraPreview;
import app.support.JsonFetcher;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * resultList is the list activity's own android.R.id.list, so the request list (set through
 * setListAdapter) and the search results (set through resultList.setAdapter) take turns on one
 * ListView, and each replaces the other's adapter.
 */
public class Requestbook extends ListActivity implements View.OnClickListener {
	/**
	 * Receives this activity and the shared activity stack in onCreate, and handles the clicks
	 * that ClickHandler forwards.
	 */
	LibtechActivity activityHelper = new LibtechActivity();
	/**
	 * Read again from LibtechGlobal before every request, so each request uses the global host
	 * value as it is at that moment.
	 */
	String userHost = "";// 도서관 서버 호스트
	/**
	 * Holds the data of the last decoded symbol; the save button refuses to send while it is still
	 * empty.
	 */
	private String scannedIsbn = "";// 바코드로 읽은 ISBN
	/**
	 * A copy of the stored "userid"; an empty value means no login and turns off the request list,
	 * saving and camera setup.
	 */
	private String loginUserId = "";// 로그인 사용자 ID
	
	/* 네이버 검색 리스트뷰 변수 */
	private int pageNumber = 1;
	/**
	 * Replaced in onCreate by the "requestbookpoint" extra; the tab tags "rbooklist", "rnaverlist"
	 * and "rbarcordinput" are the values the code checks.
	 */
	private String currentTab = "rbooklist";
	/**
	 * The query that later pages reuse: "NewBook" with the box text when the search tab opens,
	 * "Search" after the user searches.
	 */
	private String searchType = "", searchKeyword = "";
	/**
	 * True while a page fetch is pending; the scroll listener starts no further page while it is
	 * set.
	 */
	private boolean loading;// 스크롤
	/**
	 * The last state passed to onScrollStateChanged; 0 (idle) blocks paging, so filling the list
	 * without the user scrolling loads no extra pages.
	 */
	private int scrollState;// 스크롤
	
	/**
	 * Read from the "LibtechUser" preferences and put into the request, save and cancel URLs.
	 */
	private String studentId = "", userName = "", userPassword = "", userDepart = "";
	private ListView resultList;
	private EditText naverSearchInput;
	/**
	 * Rows of the search list; startNaverSearch swaps in a new list, while loadNextNaverPage
	 * appends to the list the current adapter wraps.
	 */
	private ArrayList<HashMap<String, Object>> resultItems;
	private NaverBookAdapter resultAdapter;
	/**
	 * Shared by the first search and by later page loads; the field always holds the dialog shown
	 * last, and that is the one that gets dismissed.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Marks the delayed timeout message; loadHandler treats any other what value as a finished
	 * load.
	 */
	public static int  TIMEOUT_WHAT = 1001;
	/* 네이버 검색 리스트뷰 변수 */

	/* 커스텀 다이얼로그 */
	private String cancelRequestId = "", cancelTitle = "";
	private AlertDialog cancelDialog;
	/* 커스텀 다이얼로그 */
	
	private Intent selfIntent;
	private Resources resources;

	/**
	 * Detail views, first bound to the barcode tab layout; a tap on a search row rebinds them to
	 * that row's views, so saveNaverBook reads from whichever set was bound last.
	 */
	private TextView authorView, publisherView, isbnView, checkTitleView;
	private TextView pubdateView, priceView, mainTitleView;
	private ImageView coverImage;
	/**
	 * Switched against each other: the camera layout while scanning, the request layout once a
	 * book is found.
	 */
	private LinearLayout cameraLayout, requestLayout;

	private Camera camera;
	private CameraPreview cameraPreview;
	private Handler autoFocusHandler;
	/**
	 * Created in initCameraScanner and used for every preview frame.
	 */
	ImageScanner scanner;
	/**
	 * Gates the autofocus loop; cleared when a code is decoded or the camera is released, and set
	 * again by startPreview.
	 */
	private boolean cameraActive = true;
	
	/**
	 * Calls autoFocus again only while scanning is active, so the loop stops after a decode or a
	 * release instead of calling a stopped camera.
	 */
	private Runnable autoFocusRunnable = new Runnable() {
		public void run() {
			if (cameraActive)
				camera.autoFocus(autoFocusCallback);
		}
	};
	
	 /**
	  * Wraps each frame as a zbar "Y800" Image of the preview size; a non-zero scan result means
	  * at least one symbol. Preview and callback are stopped first so no more frames arrive during
	  * the network lookup. Each symbol overwrites scannedIsbn in turn, so with several symbols the
	  * last one decides the lookup that remains shown.
	  */
	 Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			int result = scanner.scanImage(barcode);
			if (result != 0) {
				cameraActive = false;
				Requestbook.this.camera.setPreviewCallback(null);
				Requestbook.this.camera.stopPreview();
				SymbolSet syms = scanner.getResults();
				for (Symbol sym : syms) {
					scannedIsbn = sym.getData();
					// -1 means the lookup found nothing or could not be read, so scanning starts
					// again; otherwise the request list is reloaded and the detail layout replaces
					// the camera.
					if (Requestbook.this.findBookByIsbn(scannedIsbn) == -1) {
						Toast.makeText(Requestbook.this, "검색된 도서가 없습니다.", Toast.LENGTH_SHORT).show();
						
						startPreview();
					} else {
						
						loadRequestList();
						cameraLayout.setVisibility(View.GONE);// 카메라 레이아웃 비활성화
						requestLayout.setVisibility(View.VISIBLE);// 검색된 도서 레이아웃
																	// 활성화
					}
				}
			}
		}
	};

	/**
	 * Each autofocus completion, whatever its success, schedules the next attempt 1000 ms later
	 * through autoFocusRunnable, which keeps the loop going until cameraActive is cleared.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			autoFocusHandler.postDelayed(autoFocusRunnable, 1000);
		}
	};
	
	static {
		// Loaded once when the class initializes, before any instance creates its ImageScanner.
		System.loadLibrary("iconv");
	}

	/**
	 * Looks up a scanned code with search type "Search" and writes every entry of
	 * "_Model_NaverSearchList" into the barcode tab's detail views, so the last entry is what
	 * stays shown. It returns 0 once at least one entry is shown and -1 otherwise. It does network
	 * I/O on the thread that delivers preview frames and sets views from there.
	 */
	private int findBookByIsbn(String isbn) {
		userHost = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_HOST;
		String _search = ((LibtechGlobal) this.getApplicationContext()).GLOBAL_STRING_REQUEST_SEARCH;
		_search = _search.replace("%@1", "Search");
		_search = _search.replace("%@2", isbn);

		JSONObject json = JsonFetcher.fetchJson(userHost + _search);
		// A failed fetch (null) takes the same path as an answer that cannot be read.
		if (json == null) json = new JSONObject();
		String bookcheck = "";
		// 검색된 도서가 하나도 없으면 -1
		int result = -1;
		try {
			// "BookCheckTitle" is read before the list, so if that key is missing the code jumps
			// to the catch and returns -1 even when books were found.
			bookcheck = json.get("BookCheckTitle").toString();
			JSONArray jsonArray = json.getJSONArray("_Model_NaverSearchList");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject c = jsonArray.getJSONObject(i);

				// A cover that fails to download leaves bm null, and setImageBitmap(null) then
				// clears any earlier cover instead of keeping it.
				Bitmap bm = null;
				try {
					InputStream imageStream = new URL(c.getString("Image")).openStream();
					bm = BitmapFactory.decodeStream(imageStream);
					imageStream.close();
				} catch (Exception e) {
					Log.e("log_bitmap", "Error parsing data " + e.toString());
				}
				coverImage.setImageBitmap(bm);
				mainTitleView.setText(c.getString("Title"));
				authorView.setText(c.getString("Author"));
				publisherView.setText(c.getString("Publisher"));
				isbnView.setText(c.getString("ISBN"));
				priceView.setText(c.getString("Price"));
				pubdateView.setText(c.getString("Pubdate"));
				// Any non-empty BookCheckTitle also disables the save button and is shown as a
				// long toast; only an empty value leaves saving possible.
				checkTitleView.setText(bookcheck);
				((Button) findViewById(R.id.butNaverSave)).setEnabled(bookcheck.equals(""));
				if (!bookcheck.equals("")) {
					Toast.makeText(getApplicationContext(), bookcheck, Toast.LENGTH_LONG).show();
				}
				// Set inside the loop, so an empty array keeps -1; an entry missing a key throws
				// before this point, and the result then stays as the earlier entries left it.
				result = 0;
			}
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
		return result;
	}

	/**
	 * Appends one page, chosen by pageNumber, to resultItems without touching any view, which lets
	 * startNaverSearch call it from a worker thread.
	 */
	private void fetchNaverPage(String _searchType, String _searchKeyword) {
		userHost = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_HOST;
		String _search = ((LibtechGlobal) this.getApplicationContext()).GLOBAL_STRING_REQUEST_SEARCH;
		_search = _search.replace("%@1", _searchType);
		// The one-argument URLEncoder.encode uses the platform default charset; URL encoding turns
		// '%' and '@' into escapes, so a keyword can never create a new %@ placeholder.
		_search = _search.replace("%@2", URLEncoder.encode(_searchKeyword));
		String replaceUrl = userHost + _search + "&page=" + pageNumber;
		JSONObject json = JsonFetcher.fetchJson(replaceUrl);
		if (json == null) json = new JSONObject();

		try {
			// A missing key in any entry throws and ends the loop; rows already added from this
			// page stay in the list.
			JSONArray jsonArray = json.getJSONArray("_Model_NaverSearchList");
			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject c = jsonArray.getJSONObject(i);
				map.put("naver_imgurl", c.getString("Image"));
				map.put("naver_title", c.getString("Title"));
				map.put("naver_author", c.getString("Author"));
				map.put("naver_publisher", c.getString("Publisher"));
				map.put("naver_isbn", c.getString("ISBN"));
				map.put("naver_price", c.getString("Price"));
				map.put("naver_pubdate", c.getString("Pubdate"));
				map.put("acfilecode", c.getString("acfilecode"));
				// Title is stored twice because the row has its own main-title view, which the
				// item click reads.
				map.put("naver_maintitle", c.getString("Title"));
				resultItems.add(map);
			}
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
	}

	/**
	 * Keeps a reference to the list it is given, not a copy, so rows appended to that list appear
	 * after notifyDataSetChanged.
	 */
	public class NaverBookAdapter extends BaseAdapter {
		private List<HashMap<String, Object>> srcData = new ArrayList<HashMap<String, Object>>();

		public NaverBookAdapter(Context context, List<HashMap<String, Object>> data) {
			srcData = data;
		}

		/**
		 * Inflates a new row on every call instead of reusing convertView, and downloads the cover
		 * inside getView each time the row is built.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.requestbook_naverlist, parent, false);

			ImageView imageView = (ImageView) view.findViewById(R.id.img);
			TextView tvTitle = (TextView) view.findViewById(R.id.item_naver_title);
			TextView tvAuthor = (TextView) view.findViewById(R.id.item_naver_author);
			TextView tvPublisher = (TextView) view.findViewById(R.id.item_naver_publisher);
			TextView tvIsbn = (TextView) view.findViewById(R.id.item_naver_isbn);
			TextView tvPrice = (TextView) view.findViewById(R.id.item_naver_price);
			TextView tvPubdate = (TextView) view.findViewById(R.id.item_naverpubdate);
			TextView acfile = (TextView) view.findViewById(R.id.item_acfilecode);
			TextView maintitle = (TextView) view.findViewById(R.id.item_naver_maintitle);

			// A failed download only prints the trace and leaves the image view as it was
			// inflated; the text fields are still filled.
			try {
				String urlString = (String) srcData.get(position).get("naver_imgurl");
				URL url = new URL(urlString);
				URLConnection conn = url.openConnection();
				conn.connect();
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				Bitmap bm = BitmapFactory.decodeStream(bis);
				bis.close();
				imageView.setImageBitmap(bm);
			} catch (Exception e) {
				e.printStackTrace();
			}

			tvTitle.setText((String) srcData.get(position).get("naver_title"));
			tvAuthor.setText((String) srcData.get(position).get("naver_author"));
			tvPublisher.setText((String) srcData.get(position).get("naver_publisher"));
			tvIsbn.setText((String) srcData.get(position).get("naver_isbn"));
			tvPrice.setText((String) srcData.get(position).get("naver_price"));
			tvPubdate.setText((String) srcData.get(position).get("naver_pubdate"));
			acfile.setText((String) srcData.get(position).get("acfilecode"));
			maintitle.setText((String) srcData.get(position).get("naver_maintitle"));

			return view;
		}

		public int getCount() {
			return srcData.size();
		}

		/**
		 * Returns the position itself rather than the row's map; click handling reads values from
		 * the row's views instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Does nothing unless a user is logged in. It fills the request-list template with the
	 * Uri-encoded student id and password, maps each request to six keys and replaces the shared
	 * ListView's adapter.
	 */
	private void loadRequestList() {
		// 회원만 사용가능
		if (!loginUserId.equals("")) {
			userHost = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_HOST;
			String _search = ((LibtechGlobal) this.getApplicationContext()).GLOBAL_STRING_REQUEST_BOOK;
			_search = _search.replace("%@1", Uri.encode(studentId));
			_search = _search.replace("%@2", Uri.encode(userPassword));
			String replaceUrl = userHost + _search;

			ArrayList<HashMap<String, String>> requestList = new ArrayList<HashMap<String, String>>();

			JSONObject json = JsonFetcher.fetchJson(replaceUrl);
			try {
				// Catches every Exception, so a failed fetch or a bad entry leaves only the rows
				// read so far, possibly none.
				JSONArray jsonArray = json.getJSONArray("_Model_la_acfile");
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject c = jsonArray.getJSONObject(i);
					map.put("requestid", c.getString("l_id_string"));
					map.put("requestprcode", c.getString("l_pr_code"));
					// The click handler searches this text, prefix included, for status words to
					// decide whether a cancel is allowed.
					map.put("requestprcodehtml", "상태 : " + c.getString("l_pr_code_html"));
					map.put("requestmaintitle", c.getString("l_maintitle"));
					map.put("requestauthor", c.getString("l_author1"));
					map.put("requestpubl", c.getString("l_publ"));
					requestList.add(map);
				}
			} catch (Exception e) {

				Log.e("log_tag", "Error parsing data " + e.toString());
			}

			// SimpleAdapter pairs keys and view ids by index, so both arrays must stay in the same
			// order; the id and code views exist so the click handler can read them back.
			ListAdapter adapter = new SimpleAdapter(this, requestList, R.layout.requestbook_listview, new String[] { "requestid", "requestprcode",
					"requestprcodehtml", "requestmaintitle", "requestauthor", "requestpubl" }, new int[] { R.id.item_requestid, R.id.item_prcode,
					R.id.item_requestprcodehtml, R.id.item_requestmaintitle, R.id.item_requestauthor, R.id.item_requestpubl });
			setListAdapter(adapter);
		}
	}

	/**
	 * Builds the save URL from the detail views' current text plus the stored user fields and
	 * returns "BookSaveMessage", or "" when the fetch or parse fails.
	 */
	private String saveNaverBook() {
		userHost = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_HOST;
		String _save = ((LibtechGlobal) this.getApplicationContext()).GLOBAL_STRING_REQUEST_SAVE;
		_save = _save.replace("%@1", URLEncoder.encode(mainTitleView.getText().toString()));
		_save = _save.replace("%@2", URLEncoder.encode(authorView.getText().toString()));
		_save = _save.replace("%@3", URLEncoder.encode(publisherView.getText().toString()));
		_save = _save.replace("%@4", URLEncoder.encode(pubdateView.getText().toString()));

		String noTag = isbnView.getText().toString();
		// Only the literal tags are removed, so "<b>12</b>" is sent as "12"; the other fields are
		// sent as displayed.
		noTag = noTag.replace("<b>", "").replace("</b>", "");
		_save = _save.replace("%@5", URLEncoder.encode(noTag));

		_save = _save.replace("%@6", URLEncoder.encode(priceView.getText().toString()));
		_save = _save.replace("%@7", URLEncoder.encode(studentId));
		_save = _save.replace("%@8", URLEncoder.encode(userName));
		_save = _save.replace("%@9", URLEncoder.encode(userDepart));
		// Every value is URL-encoded before it is put in, so it cannot contain "%@" and be picked
		// up by a later replace.
		_save = _save.replace("%@Pass", URLEncoder.encode(userPassword));

		String replaceUrl = userHost + _save;
		JSONObject json = JsonFetcher.fetchJson(replaceUrl);
		if (json == null) json = new JSONObject();
		String message = "";
		try {
			message = json.get("BookSaveMessage").toString();
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
		return message;
	}

	/**
	 * Called by the scroll listener after pageNumber is raised. It posts the fetch to a Handler
	 * made on the calling thread with a 5000 ms delay, so the fetch, the append and the adapter
	 * refresh all run on that thread afterwards.
	 */
	private void loadNextNaverPage() {
		// Set before the delay, so scroll events during the 5 seconds queue no further pages.
		loading = true;
		progressDialog = ProgressDialog.show(Requestbook.this, "네이버도서검색", "잠시만 기다려주세요.", true, false);
		Runnable loadingRun = new Runnable() {
			public void run() {
				userHost = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_HOST;
				String _search = ((LibtechGlobal) Requestbook.this.getApplicationContext()).GLOBAL_STRING_REQUEST_SEARCH;
				_search = _search.replace("%@1", searchType);
				_search = _search.replace("%@2", URLEncoder.encode(searchKeyword));
				String replaceUrl = userHost + _search + "&page=" + pageNumber;

				JSONObject json = JsonFetcher.fetchJson(replaceUrl);
				if (json == null) json = new JSONObject();
				try {
					JSONArray jsonArray = json.getJSONArray("_Model_NaverSearchList");
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						JSONObject c = jsonArray.getJSONObject(i);
						map.put("naver_imgurl", c.getString("Image"));
						map.put("naver_title", c.getString("Title"));
						map.put("naver_author", c.getString("Author"));
						map.put("naver_publisher", c.getString("Publisher"));
						map.put("naver_isbn", c.getString("ISBN"));
						map.put("naver_price", c.getString("Price"));
						map.put("naver_pubdate", c.getString("Pubdate"));
						map.put("acfilecode", c.getString("acfilecode"));
						map.put("naver_maintitle", c.getString("Title"));
						resultItems.add(map);
					}
				} catch (JSONException e) {
					Log.e("log_tag", "Error parsing data " + e.toString());
				}
				resultAdapter.notifyDataSetChanged();
				progressDialog.dismiss();
				loading = false;
			}
		};
		// The Handler binds to the calling thread's looper; the scroll listener runs on the UI
		// thread, so the runnable runs there too.
		Handler loadingHlr = new Handler();
		loadingHlr.postDelayed(loadingRun, 5000);
	}

	/**
	 * Built when the activity is constructed, on its main thread, so messages from the search
	 * thread are handled on the UI thread.
	 */
	Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A timeout only closes the dialog; the worker thread keeps going, and its completion
			// message still installs the adapter later.
			if(msg.what == TIMEOUT_WHAT) {
				progressDialog.dismiss();
			} else {
				// The load is done, so its timeout must not dismiss a later search's dialog.
				loadHandler.removeMessages(TIMEOUT_WHAT);
				progressDialog.dismiss();
				// A new adapter over the list the worker filled, so the rows shown switch only
				// here, on the UI thread.
				resultAdapter = new NaverBookAdapter(Requestbook.this, resultItems);
				resultAdapter.notifyDataSetChanged();
				loading = false;
				resultList.setAdapter(resultAdapter);
			}
		}
	};

	/**
	 * Always starts again at page 1. It shows the dialog, arms a 10-second timeout message and
	 * fetches the first page on a new thread; the thread posts what 0 when done.
	 */
	private void startNaverSearch() {
		pageNumber = 1;
		progressDialog = ProgressDialog.show(this, "네이버도서검색", "잠시만 기다려주세요.", true, false);
		//10초 타임아웃
		loadHandler.sendEmptyMessageDelayed(TIMEOUT_WHAT, 10000);
		// loading is set inside the thread, so a scroll that happens before the thread starts can
		// still request a page.
		Thread loadThread = new Thread(new Runnable() {
			public void run() {
				loading = true;
				// A new list, so the shown adapter's rows stay as they are until the handler swaps it.
				resultItems = new ArrayList<HashMap<String, Object>>();
				// Fetches with the searchType and searchKeyword fields as they are when the thread
				// runs.
				fetchNaverPage(searchType, searchKeyword);
				loadHandler.sendEmptyMessage(0);
			}
		});
		loadThread.start();
	}

	/**
	 * Sends a cancel for one request and returns "BookMessage", or "" on any failure.
	 */
	private String cancelRequest(String _requestId, String _title) {
		userHost = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_HOST;
		String _delete = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_REQUEST_DELETE;
		// The id and title use URLEncoder while the credentials use Uri.encode, the same encoding
		// as in loadRequestList.
		_delete = _delete.replace("%@1", URLEncoder.encode(_requestId));
		_delete = _delete.replace("%@2", URLEncoder.encode(_title));
		_delete = _delete.replace("%@3", Uri.encode(studentId));
		_delete = _delete.replace("%@4", Uri.encode(userPassword));
		String replaceUrl = userHost + _delete;
		JSONObject json = JsonFetcher.fetchJson(replaceUrl);
		if (json == null) json = new JSONObject();
		String message = "";
		try {
			message = json.getString("BookMessage");
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
		return message;
	}

	/**
	 * Shows the tapped request's title, author, publisher and id in the lendsubmenu layout inside
	 * an AlertDialog; the neutral button sends the cancel and the negative button closes the
	 * dialog.
	 */
	private void showCancelDialog(String title, String auth, String pub, String reqID) {
		cancelRequestId = reqID;
		cancelTitle = title;

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customDialogView = inflater.inflate(R.layout.lendsubmenu, null);
		TextView txtTitle = (TextView) customDialogView.findViewById(R.id.txtTitle_LENDSUB);
		TextView txtView1 = (TextView) customDialogView.findViewById(R.id.txtView1_LENDSUB);
		TextView txtView2 = (TextView) customDialogView.findViewById(R.id.txtView2_LENDSUB);
		TextView txtView3 = (TextView) customDialogView.findViewById(R.id.txtView3_LENDSUB);
		TextView txtView4 = (TextView) customDialogView.findViewById(R.id.txtView4_LENDSUB);

		txtTitle.setText(title);
		txtView1.setText(auth);
		txtView2.setText(pub);
		txtView3.setText(reqID);
		// The fourth row is always left blank here.
		txtView4.setText("");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The cancel runs synchronously in the click callback; the toast shows whatever message
		// came back, including "".
		builder.setTitle("취소하시겠습니까?").setNeutralButton("취소하기", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String message = cancelRequest(cancelRequestId, cancelTitle);
				Toast.makeText(Requestbook.this, message, Toast.LENGTH_SHORT).show();
				// Only currentTab is reset and the list reloaded through setupTabContent; the
				// TabHost's selected tab is left unchanged.
				currentTab = "rbooklist";
				setupTabContent();
			}
		}).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Reaches the dialog through the field assigned just below, which is set before
				// any click can happen.
				cancelDialog.cancel();
			}
		}).setView(customDialogView);
		cancelDialog = builder.create();
		cancelDialog.show();
	}

	/**
	 * Sets up the tab named by currentTab: the request list for "rbooklist", listeners plus a
	 * first "NewBook" search for "rnaverlist", and detail views plus buttons for "rbarcordinput".
	 * It always ends by installing the item-click listener again, replacing the earlier one
	 * because each setter keeps only one listener.
	 */
	private void setupTabContent() {
		if (!currentTab.equals("rbooklist")) {
			if (currentTab != null) {
				if (currentTab.equals("rnaverlist")) {
					// Installed on the shared ListView, so it is active on every tab from now on;
					// the other conditions keep it from firing on the short request list.
					resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// With 20 rows, 8 visible and the first visible at 12, 12 >= 20 - 8
							// holds and the next page loads; an empty list, an idle state or a
							// pending load blocks it.
							if ((firstVisibleItem >= (totalItemCount - visibleItemCount))
									&& (totalItemCount != 0) && (scrollState != 0)
									&& loading == false) {
								pageNumber++;
								loadNextNaverPage();
							}
						}

						public void onScrollStateChanged(AbsListView view, int _scrollState) {
							scrollState = _scrollState;
						}
					});

					naverSearchInput = ((EditText) findViewById(R.id.naversearchTxt));
					naverSearchInput.setOnEditorActionListener(new  TextView.OnEditorActionListener() {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					        boolean handled = false;
					        // Any other action id is left alone.
					        if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
					            searchType ="Search";
								searchKeyword = naverSearchInput.getText().toString();
								// Empties the list the shown adapter wraps right away;
								// startNaverSearch then fills a new list and swaps the adapter in.
								resultItems.clear();
								startNaverSearch();
								// 키보드 닫기
								InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.hideSoftInputFromWindow(resultList.getWindowToken(), 0);
					            // Returns false even after a search, so the editor also runs its
					            // default handling of the action.
					            handled = false;
					        }
					        return handled;
					    }
					});
					
					((Button) findViewById(R.id.naversearchBtn)).setOnClickListener(this);

					// Opening the tab always runs a search, using whatever text is already in the
					// box.
					searchType = "NewBook";
					searchKeyword = naverSearchInput.getText().toString();
					startNaverSearch();
				} else if (currentTab.equals("rbarcordinput")) {
					// Rebinds the detail fields to the barcode layout, undoing any rebinding done
					// by a search-row click.
					coverImage = (ImageView) findViewById(R.id.img_naverimage);
					mainTitleView = (TextView) findViewById(R.id.text_naver_main_Title);
					authorView = (TextView) findViewById(R.id.text_naverAuthor);
					publisherView = (TextView) findViewById(R.id.text_naverPublisher);
					isbnView = (TextView) findViewById(R.id.text_naverISBN);
					priceView = (TextView) findViewById(R.id.text_naverPrice);
					pubdateView = (TextView) findViewById(R.id.text_naverPubdate);
					checkTitleView = (TextView) findViewById(R.id.text_naverBookCheckTitle);

					Button save = (Button) findViewById(R.id.butNaverSave);
					Button reread = (Button) findViewById(R.id.butReBarcodeRead);

					save.setOnClickListener(this);
					reread.setOnClickListener(this);
				}
			} else
				loadRequestList();
		} else
			loadRequestList();
		// Chooses what a tap does by currentTab, not by which adapter the list holds.
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (currentTab.equals("rnaverlist")) {
					// Moves the shared detail fields onto the tapped row's views; until the
					// barcode tab is set up again, saveNaverBook reads this row's text.
					mainTitleView = (TextView) view.findViewById(R.id.item_naver_maintitle);
					authorView = (TextView) view.findViewById(R.id.item_naver_author);
					publisherView = (TextView) view.findViewById(R.id.item_naver_publisher);
					pubdateView = (TextView) view.findViewById(R.id.item_naverpubdate);
					isbnView = (TextView) view.findViewById(R.id.item_naver_isbn);
					priceView = (TextView) view.findViewById(R.id.item_naver_price);

					
					// Passes the row's CharSequence values, not Strings, as extras to
					// librarywebview.
					Intent intent = new Intent(Requestbook.this, librarywebview.class);
					intent.putExtra("searchpoint", "희망도서상세정보");
					intent.putExtra("ISBN", isbnView.getText());
					intent.putExtra("naver_maintitle", mainTitleView.getText());
					intent.putExtra("naverauthor", authorView.getText());
					intent.putExtra("naverpublishe", publisherView.getText());
					intent.putExtra("naverpubdate", pubdateView.getText());
					intent.putExtra("naverprice", priceView.getText());
					
					startActivity(intent);
				} else {
					if (currentTab.equals("rbooklist")) {
						TextView requestId = (TextView) view.findViewById(R.id.item_requestid);
						TextView title = (TextView) view.findViewById(R.id.item_requestmaintitle);
						TextView auth = (TextView) view.findViewById(R.id.item_requestauthor);
						TextView pub = (TextView) view.findViewById(R.id.item_requestpubl);
						TextView prcodehtml = (TextView) view.findViewById(R.id.item_requestprcodehtml);
						String prcode = ((TextView) view.findViewById(R.id.item_prcode)).getText()
								.toString();
						String prhtml = prcodehtml.getText().toString();

						// Cancel is offered only when the status text contains "신청" or "신규"; for
						// example "상태 : 신청" passes, and any other status gets the toast below.
						if (prhtml.indexOf("신청") > -1 || prhtml.indexOf("신규") > -1) {
							showCancelDialog(title.getText().toString(), auth.getText().toString(), pub
									.getText().toString(), requestId.getText().toString());
						} else {
							Toast.makeText(getApplicationContext(),
									prcodehtml.getText().toString() + " 상태에서는 취소할 수 없습니다.", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}

	/**
	 * Builds three tabs whose tags are both their content ids and the currentTab values, and then
	 * selects the tab that matches currentTab; an unknown value leaves the TabHost's default tab.
	 */
	private void setupTabs() {

		TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
		tabHost.setup();

		TabHost.TabSpec spec = tabHost.newTabSpec("rbooklist")
				.setIndicator("신청현황", resources.getDrawable(R.drawable.requestlist));
		spec.setContent(R.id.rbooklist);
		tabHost.addTab(spec);

		// Naver search tab
		spec = tabHost.newTabSpec("rnaverlist").setIndicator("Naver 신청", resources.getDrawable(R.drawable.requestnaver));
		spec.setContent(R.id.rnaverlist);
		tabHost.addTab(spec);
		
		// Barcode tab
		spec = tabHost.newTabSpec("rbarcordinput").setIndicator("바코드 신청", resources.getDrawable(R.drawable.requestbarcode));
		spec.setContent(R.id.rbarcordinput);
		tabHost.addTab(spec);
		
		// Runs before the change listener is installed, so this first selection does not call
		// setupTabContent; initCameraScanner calls it itself.
		if (currentTab.equals("rbooklist")) {
			tabHost.setCurrentTab(0);
			currentTab = "rbooklist";
		} else if (currentTab.equals("rnaverlist")) {
			tabHost.setCurrentTab(1);
			currentTab = "rnaverlist";
		} else if (currentTab.equals("rbarcordinput")) {
			tabHost.setCurrentTab(2);
			currentTab = "rbarcordinput";
		}
		
		// Tab ids equal the tags above, so currentTab always ends up as tabId; setupTabContent
		// then rebuilds the new tab's content on every switch.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				currentTab = tabId;
				if (tabId.equals("rbooklist")) {
					currentTab = "rbooklist";
				} else {
					if (tabId.equals("rnaverlist"))
						currentTab = "rnaverlist";
					else {
						if (tabId.equals("rbarcordinput"))
							currentTab = "rbarcordinput";
					}
				}
				setupTabContent();
			}
		});
	}

	/** 카메라를 연다. 열 수 없으면 null. */
	public static Camera openCamera() {
		Camera c = null;
		try {
			// Camera.open() takes the first back-facing camera and throws if it is busy or
			// missing, which is why null is returned.
			c = Camera.open();
		} catch (Exception e) {
		}
		return c;
	}

	/** 카메라 리소스를 해제한다. */
	private void releaseCamera() {
		if (camera != null) {
			// Cleared first, so a pending autoFocusRunnable returns instead of calling autoFocus
			// on the released camera.
			cameraActive = false;
			// The frame callback is removed before release, so no frame reaches previewCallback
			// after release.
			camera.setPreviewCallback(null);
			camera.release(); /* important */
			camera = null;
		}
	}

	/**
	 * Does nothing without an open camera. It registers the frame callback again (a decode removes
	 * it), restarts autofocus and brings back the camera layout.
	 */
	private void startPreview() {
		if (camera == null) return;
		// Must come before startPreview so the first frames are scanned.
		camera.setPreviewCallback(previewCallback);
		camera.startPreview();
		cameraActive = true;
		camera.autoFocus(autoFocusCallback);

		// 카메라 레이아웃 활성화
		cameraLayout.setVisibility(View.VISIBLE);
		requestLayout.setVisibility(View.GONE);
		coverImage.setVisibility(View.GONE);

	}

	/**
	 * Forwards the clicked view to activityHelper unchanged.
	 */
	public void ClickHandler(View targetButton) {
		activityHelper.ClickHandler(targetButton);
	}

	// 런타임 시 카메라 사용 권한 체크하는 부분
	public void checkCameraPermission() {
		// Code 1000 is the one onRequestPermissionsResult checks; with permission already granted,
		// setup starts at once.
		if(this.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
			requestPermissions(new String[]{ android.Manifest.permission.CAMERA}, 1000);
		}else{
			initCameraScanner();
		}
	}

	/**
	 * Without a stored user id it only shows the login toast. With one it builds the scanner,
	 * preview and tabs and returns; any exception along the way falls through to the generic error
	 * toast.
	 */
	public void initCameraScanner(){
		
		String msg;
		
		// Needed by setupTabs for the tab icons, so it must be set before that call.
		resources = getResources();
		// 네이버 검색 결과 목록
		resultItems = new ArrayList<HashMap<String, Object>>();
		
		//user Id check
		SharedPreferences pref = getSharedPreferences("LibtechUser", MODE_PRIVATE);
		studentId = pref.getString("userid", "");
		userPassword = pref.getString("userpassword", "");
		userName = pref.getString("username", "");
		userDepart = pref.getString("userdepart", "");
		// Both studentId and loginUserId come from the same "userid" key.
		loginUserId = pref.getString("userid", "");
		if (!loginUserId.equals("")) {
			msg = "오류가 발생했습니다. 다시 실행해보시기 바랍니다.";
			try {
				//세로모드 고정
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				// Drives the 1000 ms autofocus repeat on this thread.
				autoFocusHandler = new Handler();
				// 카메라 객체 얻기
				camera = openCamera();
				// 스캐너 초기화
				scanner = new ImageScanner();
				// 스캐너 밀도 설정
				scanner.setConfig(0, Config.X_DENSITY, 3);
				// Density 3 is set on both axes with symbol type 0 before any frame is scanned.
				scanner.setConfig(0, Config.Y_DENSITY, 3);
	
				// The camera passed in may be null if openCamera failed.
				cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
				FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreviewRequestbook);
				preview.addView(cameraPreview);
				// 카메라 레이아웃
				cameraLayout = ((LinearLayout) findViewById(R.id.LayoutCameraviews));
				// 신청 레이아웃
				requestLayout = ((LinearLayout) findViewById(R.id.LayoutRequestBook));
				// 네이버 리스트
				resultList = (ListView) findViewById(android.R.id.list);
				// resultList, cameraLayout and requestLayout must all be found before setupTabs
				// and setupTabContent, which use them.
				selfIntent = new Intent().setClass(this, Requestbook.class);
				setupTabs();
				setupTabContent();
				return;
			} catch (Exception e) {
			}
		} else {
			msg = "로그인 후 사용가능합니다.";
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}


	/**
	 * Handles only request code 1000, the one checkCameraPermission sends.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Needs both the returned result and a fresh permission check; any denial shows a toast
		// and closes the activity.
		if(requestCode == 1000){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				initCameraScanner();
			}else{
				Toast.makeText(this, "카메라 권한을 허용해야 합니다.", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	//카메라 종료시
		@Override
		public void onPause() {
			// Every pause releases the camera, so onResume has to open it again.
			super.onPause();
			// 카메라 객체를 반환
			releaseCamera();
		}

	// onPause releases the camera, so it is opened again here with a new preview.
	@Override
	public void onResume() {
		super.onResume();
		// cameraPreview is non-null only after initCameraScanner has run, so resuming before
		// setup, or while logged out, opens nothing.
		if (camera == null && cameraPreview != null) {
			camera = openCamera();
			cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
			FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreviewRequestbook);
			preview.removeAllViews();
			preview.addView(cameraPreview);
		}
	}

	/**
	 * Handles three buttons: the search button, the save button and the re-read button.
	 */
	@Override
	public void onClick(View view) {
		String message = "";
		// An empty box only shows a toast; a non-empty one searches with type "Search".
		if (view.getId() == R.id.naversearchBtn) {
			if (!naverSearchInput.getText().toString().equals("")) {
				searchType = "Search";
				searchKeyword = naverSearchInput.getText().toString();
				startNaverSearch();
				
				
			} else {
				message = "검색어를 입력해주세요.";
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (view.getId() == R.id.butNaverSave) {
			// 세션체크 ! 회원만 사용가능
			if (!scannedIsbn.equals("")) {
				// Saving needs both a decoded code and a logged-in user; each missing condition
				// gets its own toast below.
				if (!loginUserId.equals("")) {
					message = saveNaverBook();
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					((Button) findViewById(R.id.butNaverSave)).setEnabled(false);
					// The button is disabled after any save attempt, whatever message the server
					// returns, until a later successful lookup with an empty check title enables
					// it again.
					return;
				} else {
					message = "로그인 후 사용가능합니다.";
				}
			} else {
				message = "검색된 도서 정보가 없습니다. ISBN 검색 후 실행하세요.";
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else if (view.getId() == R.id.butReBarcodeRead) {
			// Shows the camera again and keeps scanning with the next frame.
			startPreview();
		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Adds this activity to ElevenMain.activityStack, which activityHelper also holds, so the
		// stack and the helper share one list.
		super.onCreate(savedInstanceState);
		
		// 액티비티 스택에 등록
		ElevenMain.activityStack.add(this);
		
		// 클래스 변수
		activityHelper.currentActivity = this;
		activityHelper.activities = ElevenMain.activityStack;
		
		Intent intent = getIntent();
		String screenTitle = intent.getStringExtra("StrName");
		if (screenTitle == null) screenTitle = "도서신청";
		this.activityHelper.initLayout(this, screenTitle, "false");
		// May be null when the extra is absent; setupTabs compares it against the tab tags.
		this.currentTab = intent.getStringExtra("requestbookpoint");
		// A user with no stored name is sent to Login; this activity is not finished, so it stays
		// below in the stack without a camera or tabs.
		if(activityHelper.getUserField(this, "이름").equals("")) {
			startActivity(new Intent(this, Login.class));
		} else {
			checkCameraPermission();
		}
	}
	
	/**
	 * Only passes the change to the superclass; the screen is locked to portrait once the camera
	 * is set up.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

}
