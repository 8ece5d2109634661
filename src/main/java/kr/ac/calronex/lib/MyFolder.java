/*
 * Shows the signed-in user's saved books and book requests in two tabs. Each tab is filled by a
 * background thread that fetches JSON, followed by a Handler that binds the result on the UI
 * thread. The folder tab is paged: loadFolders fetches page `page`, and fetchFolders appends its
 * rows and records pageSize and totalCount. folderHandler then rebuilds the adapter, scrolls to
 * the first new row and drops the next-page footer once every row is loaded. The request tab
 * reloads in full each time it is selected. onCreate must set the lists and resources before
 * setupTabs runs, because setupTabs starts the first load at once.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import app.support.JsonFetcher;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFolder extends Activity implements OnClickListener {
	/**
	 * Rows of the folder tab, each a map keyed "id", "jsonbookid", "imageurl", "callno", "title",
	 * "author" and "publisher"; it grows page by page and is replaced by an empty list whenever
	 * the folder tab is selected again.
	 */
	private ArrayList<HashMap<String, Object>> folderItems;
	/**
	 * Rows of the request tab; a new empty list is set on each switch to that tab and
	 * fetchRequests then adds to it in place.
	 */
	private ArrayList<HashMap<String, Object>> requestItems;
	
	private ListView folderList;
	private ListView requestList;

	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;

	Button nextPageButton;

	/**
	 * Footer holding the next-page button; it is inflated again each time page 1 is bound.
	 */
	View footerView;

	String folderTitle;

	LibtechActivity helper = new LibtechActivity();
	
	private FolderListAdapter folderAdapter;
	private Resources resources;

	/**
	 * Server-reported number of saved books, kept as text; it stays "" until a response carries it
	 * and becomes "0" when parsing fails.
	 */
	private String totalCount = "";
	/**
	 * 1-based page requested next; the next-page button raises it and the folder tab resets it to
	 * 1.
	 */
	private int page = 1;
	/**
	 * Number of rows in the last fetched page, used to scroll to the first row of that page.
	 */
	private int pageSize = 0;
	
	/**
	 * The progress dialog cannot be cancelled by the user, so it stays up until folderHandler
	 * dismisses it after the fetch thread finishes.
	 */
	private void loadFolders() {
		progressDialog = ProgressDialog.show(this, "검색중",
				"잠시만 기다려주세요.", true, false);

		new Thread(new Runnable() {

			public void run() {
				fetchFolders(page);
				// The message is sent even when the fetch failed or returned nothing, so the
				// dialog is always dismissed and the list is always rebound.
				folderHandler.sendEmptyMessage(0);
			}

		}).start();
	}
	
	/**
	 * Works like loadFolders but loads the whole request list at once, with no paging.
	 */
	private void loadRequests() {
		progressDialog = ProgressDialog.show(this, "검색중",
				"잠시만 기다려 주세요.", true, false);

		new Thread(new Runnable() {

			public void run() {
				fetchRequests();
				requestHandler.sendEmptyMessage(0);
			}

		}).start();
	}

	/**
	 * Created together with the activity and with no Looper given, so it handles messages on the
	 * UI thread, where the views may be touched.
	 */
	Handler requestHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			if (progressDialog.isShowing())
				progressDialog.dismiss();

			RequestListAdapter requestListAdapter = new RequestListAdapter(MyFolder.this, requestItems);
			requestList.setAdapter(requestListAdapter);

			// An empty result gets an alert with only a confirm button, whose listener does
			// nothing beyond closing the dialog.
			if (requestListAdapter.getCount() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MyFolder.this);
				builder.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}

	
						}).setMessage("신청하신 도서가 없습니다.");

				alertDialog = builder.create();
				alertDialog.show();

			}
		}
	};
	

	Handler folderHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			int adapterScrollPosition = 0;

			// The footer is attached only when the list has none, so returning to page 1 never
			// stacks a second next-page button; the button is looked up and wired to onClick only
			// at that point.
			if (page == 1) {

				footerView = getLayoutInflater().inflate(
						R.layout.footerbutton, null, false);

				if (folderList.getFooterViewsCount() == 0) {
					folderList.addFooterView(footerView);
					
					nextPageButton = (Button) findViewById(R.id.btn_nextpage);
					nextPageButton.setOnClickListener(MyFolder.this);
				}
			}

			// The adapter always covers the whole accumulated list, so after each page the list
			// redraws from the top unless a scroll position is set.
			folderAdapter = new FolderListAdapter(MyFolder.this, folderItems);
			folderAdapter.notifyDataSetChanged();

			folderList.setAdapter(folderAdapter);
	
			// Example: first page 20 rows, second page 20 rows gives a count of 40 and a pageSize
			// of 20, so the list scrolls to row 20, the first new one; page 1 stays at 0.
			if (page != 1)
			    adapterScrollPosition = folderAdapter.getCount() - pageSize;

			// The footer is removed once every server row is present, e.g. a totalCount of "35"
			// reached after pages of 20 and 15 rows.
			if (!totalCount.equals("")
					&& Integer.parseInt(totalCount) == folderAdapter
							.getCount()) {
				folderList.removeFooterView(footerView);
			}

			folderList.setSelection(adapterScrollPosition);

			if (folderAdapter.getCount() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MyFolder.this);
				builder.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}

	
						}).setMessage(folderTitle + "에 저장한 도서가 없습니다.");

				alertDialog = builder.create();
				alertDialog.show();

			}

		}
	};

	/**
	 * The listener is set only after the tabs are added, so it does not fire for the folder tab
	 * shown first; the first folder load is therefore started here directly.
	 */
	private void setupTabs() {
		
		loadFolders();
		
		TabHost tabs = (TabHost) findViewById(R.id.tabhost);
		tabs.setup();

		TabSpec folderSpec = tabs.newTabSpec("myfolder");
		folderSpec.setIndicator("나의폴더", resources.getDrawable(R.drawable.lendlist));
		folderSpec.setContent(R.id.tab1);
		tabs.addTab(folderSpec);

		TabSpec requestSpec = tabs.newTabSpec("myrequest");
		requestSpec.setIndicator("신청도서", resources.getDrawable(R.drawable.lendalllist));
		requestSpec.setContent(R.id.tab2);
		tabs.addTab(requestSpec);

		tabs.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Restarting at page 1 with an empty list makes the folder tab reload from the
				// start, not append to the rows it had.
				if (tabId.equals("myfolder")) {
					page = 1;
					folderItems = new ArrayList<HashMap<String, Object>>();
					
					loadFolders();	
				} else if (tabId.equals("myrequest")) {
					// With the footer gone, the next page-1 bind sees no footer and attaches a
					// fresh one.
					folderList.removeFooterView(footerView);
					requestItems = new ArrayList<HashMap<String, Object>>();

					loadRequests();
				}
			}
		});
	}

	/* 나의 폴더 */

	private void fetchFolders(int requestedPage) {
		
		// Both credentials fall back to empty strings when nothing is stored under "LibtechUser".
		SharedPreferences userPrefs = getSharedPreferences("LibtechUser", Context.MODE_PRIVATE);
		String userID = userPrefs.getString("userid", "");
		String userPassword = userPrefs.getString("userpassword", "");

		String id = "";
		String jsonbookid = "";
		String imageurl = "";
		String callno = "";
		String title = "";
		String author = "";
		String publisher = "";

		
		String listPath = ((LibtechGlobal)getApplicationContext()).GLOBAL_MYFOLDER_LIST;

		// The "%@1" and "%@2" placeholders of the URL template take the URL-encoded id and
		// password, and the page number is appended as a further "p" query parameter.
		listPath = listPath.replace("%@1",Uri.encode(userID));
		listPath = listPath.replace("%@2",Uri.encode(userPassword));
		listPath = listPath + "&p=" + requestedPage;

		JSONObject json_data = JsonFetcher.fetchJson(((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_USER_HOST + listPath);

		// When the response is null, nothing is changed here: folderItems, pageSize and totalCount
		// keep their values from the previous fetch.
		if (json_data != null) {
			try {
				// Rows go into a copy, so the shown adapter's list changes only when the handler swaps it.
				folderItems = new ArrayList<HashMap<String, Object>>(folderItems);
				JSONArray jArray = json_data.getJSONArray("_Model_my_folder");
				
				for (int i = 0; i < jArray.length(); i++) {
					HashMap<String, Object> hItem = new HashMap<String, Object>();
					JSONObject jobj = jArray.getJSONObject(i);
					id = jobj.getString("l_mast_id");
					jsonbookid = jobj.getString("l_id");
					imageurl = jobj.getString("l_imageurl");
					callno = jobj.getString("l_callno");
					title = jobj.getString("l_title");
					author = jobj.getString("l_author");
					// Publisher and year are joined into one display string, e.g. "Publisher,
					// 2001".
					publisher = jobj.getString("l_publisher") + ", "
							+ jobj.getString("l_year");
					
					hItem.put("id", id);
					hItem.put("jsonbookid", jsonbookid);
					hItem.put("imageurl", imageurl);
					hItem.put("callno", callno);
					hItem.put("title", title);
					hItem.put("author", author);
					hItem.put("publisher", publisher);

					folderItems.add(hItem);
				}

				pageSize = jArray.length();
				
				totalCount = json_data.getString("myFolderTotalCount");

			} catch (JSONException e) {
				totalCount = "0";
			}
		}

	}

	/**
	 * Binds folder rows to the search-result row layout; getItem and getItemId both return the
	 * position, not the row map.
	 */
	public class FolderListAdapter extends BaseAdapter {

		private Context context;
		private List<HashMap<String, Object>> searchResultItems = new ArrayList<HashMap<String, Object>>();

		public FolderListAdapter(Context c,
				List<HashMap<String, Object>> results) {
			context = c;
			searchResultItems = results;
		}

		public int getCount() {
			return searchResultItems.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row view is inflated on every call and convertView is ignored, so each bind
			// also runs the cover download again.
			View v = getLayoutInflater().inflate(R.layout.searchlist_listview,
					parent, false);

			ImageView img = (ImageView) v.findViewById(R.id.img);
			Bitmap bitmap;

			final TextView textCallno = (TextView) v
					.findViewById(R.id.item_callno);
			final TextView textTitle = (TextView) v.findViewById(R.id.item_title);
			final TextView textAuthor = (TextView) v
					.findViewById(R.id.item_author);
			final TextView textPublisher = (TextView) v
					.findViewById(R.id.item_publisher);
			final TextView textMastId = (TextView) v.findViewById(R.id.item_mastid);
			final TextView textJsonBookId = (TextView) v
					.findViewById(R.id.item_json_bookid);

			// The cover is fetched and decoded inside getView each time a row is built; any
			// failure, including an empty or malformed URL, is only printed, and the row keeps its
			// layout's default image.
			try {
				URL imageUrl = new URL(
						(String) searchResultItems.get(position)
								.get("imageurl"));

				URLConnection connection = imageUrl.openConnection();
				connection.connect();

				BufferedInputStream bis = new BufferedInputStream(
						connection.getInputStream());

				bitmap = BitmapFactory.decodeStream(bis);

				bis.close();

				img.setImageBitmap(bitmap);

			} catch (Exception e) {
				e.printStackTrace();
			}

			textCallno.setText((String) searchResultItems.get(position).get(
					"callno"));
			textTitle.setText((String) searchResultItems.get(position).get(
					"title"));
			textAuthor.setText((String) searchResultItems.get(position).get(
					"author"));
			textPublisher.setText((String) searchResultItems.get(position).get(
					"publisher"));

			// The ids are written into the row's own TextViews so that the item click listener in
			// onCreate can read them back from the clicked view.
			textMastId.setText((String) searchResultItems.get(position).get("id"));
			textJsonBookId.setText((String) searchResultItems.get(position).get(
					"jsonbookid"));
			
			return v;
		}

	}

	/* 도서신청현황 */
	private void fetchRequests() {
		// Uses the same stored credentials and placeholder substitution as fetchFolders, but
		// without a page parameter.
		SharedPreferences userPrefs = getSharedPreferences("LibtechUser", Context.MODE_PRIVATE);
		String userID = userPrefs.getString("userid", "");
		String userPassword = userPrefs.getString("userpassword", "");

		String requestPath = ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_REQUEST_BOOK;
		requestPath = requestPath.replace("%@1",Uri.encode(userID));
		requestPath = requestPath.replace("%@2",Uri.encode(userPassword));

		String requestUrl = ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_USER_HOST + requestPath;
		JSONObject json = JsonFetcher.fetchJson( requestUrl);

		
		String requestid = "";
		
		String requestprcode = "";
		String requestprcodehtml = "";
		
		String requestmaintitle = "";
		String requestauthor = "";
		String requestpubl = "";
		
		// Any failure, including a null response or a missing key, is only logged; rows added
		// before the failure stay in requestItems.
		try {
			JSONArray jArray = json.getJSONArray("_Model_la_acfile");
			for (int i = 0; i < jArray.length(); i++) {
				HashMap<String, Object> requestItem = new HashMap<String, Object>();

				JSONObject jobj = jArray.getJSONObject(i);
				requestid = jobj.getString("l_id_string");

				requestprcode = jobj.getString("l_pr_code");
				// The status text is shown with a "상태 : " label in front of the server's value.
				requestprcodehtml = "상태 : " + jobj.getString("l_pr_code_html");

				requestmaintitle = jobj.getString("l_maintitle");
				requestauthor = jobj.getString("l_author1");
				requestpubl = jobj.getString("l_publ");

				requestItem.put("requestid", requestid);

				requestItem.put("requestprcode", requestprcode);
				requestItem.put("requestprcodehtml", requestprcodehtml);

				requestItem.put("requestmaintitle", requestmaintitle);
				requestItem.put("requestauthor", requestauthor);
				requestItem.put("requestpubl", requestpubl);

				requestItems.add(requestItem);

			}
		} catch (Exception e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

	}

	/**
	 * Binds request rows to their own layout; like FolderListAdapter, it inflates a new view on
	 * every call and returns the position from getItem.
	 */
	public class RequestListAdapter extends BaseAdapter {

		private Context context;
		private List<HashMap<String, Object>> searchResultItems = new ArrayList<HashMap<String, Object>>();

		public RequestListAdapter(Context c,
				List<HashMap<String, Object>> results) {
			context = c;
			searchResultItems = results;
		}

		public int getCount() {
			return searchResultItems.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View v = getLayoutInflater().inflate(R.layout.requestbook_listview,
					parent, false);

			final TextView textRequestId = (TextView) v.findViewById(R.id.item_requestid);
			
			final TextView textRPrCode = (TextView) v.findViewById(R.id.item_prcode);
			final TextView textRPrCodeHTML = (TextView) v.findViewById(R.id.item_requestprcodehtml);
			
			final TextView textRMainTitle = (TextView) v.findViewById(R.id.item_requestmaintitle);
			final TextView textRAuthor = (TextView) v.findViewById(R.id.item_requestauthor);
			final TextView textRPubl = (TextView) v.findViewById(R.id.item_requestpubl);	
			
			textRequestId.setText((String) searchResultItems.get(position).get("requestid"));
	
			textRPrCode.setText((String) searchResultItems.get(position).get("requestprcode"));
			textRPrCodeHTML.setText((String) searchResultItems.get(position).get("requestprcodehtml"));
			
			textRMainTitle.setText((String) searchResultItems.get(position).get("requestmaintitle"));
			textRAuthor.setText((String) searchResultItems.get(position).get("requestauthor"));
			textRPubl.setText((String) searchResultItems.get(position).get("requestpubl"));

			return v;
		}
	}
	/**
	 * Passes the click to the shared helper, which onCreate has pointed at this activity and the
	 * activity stack.
	 */
	public void ClickHandler(View target) {
		helper.ClickHandler(target);
	}
	
	
	/**
	 * Only the footer's next-page button is handled: page goes up by one before loadFolders, so
	 * fetchFolders appends that page to the rows already shown.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_nextpage) {
			page++;
		    loadFolders();
		}			
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is pushed onto the shared stack and handed to the helper before the layout
		// is built through that helper.
		ElevenMain.activityStack.add(this);
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;

		// The "StrName" extra sets the screen title; a missing or empty extra falls back to the
		// default folder name.
		folderTitle = getIntent().getStringExtra("StrName");
		
		if (TextUtils.isEmpty(folderTitle)) {
			folderTitle = "나의 폴더";
		}
		
		helper.initLayout(this, folderTitle, "false");
		
		// When no user name is stored, only Login is started and no list or tab is set up, so this
		// screen stays empty behind it.
		if (helper.getUserField(this, "이름").equals("")) {
			Intent t = new Intent(this, Login.class);
			startActivity(t);
		} else {
			folderList = (ListView) findViewById(R.id.list1);
			requestList = (ListView) findViewById(R.id.list2);
			
			folderItems = new ArrayList<HashMap<String, Object>>();
			requestItems = new ArrayList<HashMap<String, Object>>();
			
			// Opens SearchDetail for the clicked book, passing the master id read from the row's
			// hidden TextView.
			folderList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					TextView textMastId = (TextView) view.findViewById(R.id.item_mastid);		
					TextView textJsonBookId = (TextView) view.findViewById(R.id.item_json_bookid);		
	
					Intent t = new Intent(MyFolder.this, SearchDetail.class);
					t.putExtra("mastid", textMastId.getText().toString());
			
					startActivity(t);
				}
			});

			// Request rows open nothing; a click only shows a notice that points the user to the
			// wish-book request menu.
			requestList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MyFolder.this);
					builder.setTitle("")
							.setPositiveButton("확인",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
							}).setMessage("희망도서신청 메뉴에서 사용가능합니다.");

					alertDialog = builder.create();
					alertDialog.show();

				}
			});
			
			// Must be set before setupTabs, which takes the tab icons from it.
			resources = this.getResources();
			
			setupTabs();
		}
	}
}
