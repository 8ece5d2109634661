/*
 * Lists the logged-in user's book reservations, or campus exchange requests when the lendpoint
 * extra is exchange, one page at a time, and lets a reservation be cancelled. loadPage shows a
 * progress dialog and fetches on a worker thread into the items and totalcount fields, then posts
 * to the handler. On the main thread the handler builds a fresh adapter, scrolls, and removes the
 * next-page footer once all rows are shown. Tapping a row opens a dialog whose buttons act on the
 * mastid and bookid fields that the tap sets.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.support.JsonFetcher;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reservation extends Activity {
	private ListView listView;
	private ArrayList<HashMap<String, Object>> items;
	private BookListAdapter adapter;

	private int page = 1;
	private String userId = "";
	private String password = "";
	private String hostUrl = "";
	private String lendPoint = "";

	private ProgressDialog progressDialog;
	/**
	 * A message with this what value only dismisses the progress dialog; any other value marks a
	 * finished load.
	 */
	public static int TIMEOUT_MESSAGE = 1001;
	
	private String mastid = "";
	private String bookid = "";
	/**
	 * Holds the server's TotalCount as text. It stays empty until a response supplies one, and the
	 * handler reads empty as no results.
	 */
	private String totalcount = "";

	LibtechActivity helper = new LibtechActivity();

	View footerView;
	private AlertDialog dialog;
	
	/**
	 * Built without a Looper, it runs on the thread that creates the activity, the main thread, so
	 * the worker's results are applied to views there.
	 */
	Handler handler = new Handler() {
	  @Override
	  public void handleMessage(Message msg) {
		
		  if (msg.what==TIMEOUT_MESSAGE) {
			  // After the 10-second timeout the dialog goes away while the fetch thread may still
			  // run; its later completion message still rebuilds the list.
			  progressDialog.dismiss();
		  }
		  else {
			// The load is done, so its timeout must not dismiss a later load's dialog.
			handler.removeMessages(TIMEOUT_MESSAGE);
			progressDialog.dismiss();
		    adapter = new BookListAdapter(Reservation.this, items);
		    listView.setAdapter(adapter);

			// Rows accumulate across pages, so after a later page the list scrolls back near the
			// end of the earlier rows: with 20 rows after page 2, position is 20 - 11 = 9.
			int position = 1;
		    if (page!=1) position = adapter.getCount() - 11;

		    // 마지막 페이지까지 로딩 한 경우 페이지 로딩버튼 제거
			try {
				if (!totalcount.equals("")) {
					// Equal counts mean every row is loaded, e.g. TotalCount 25 with 25 rows after
					// page 3, so the footer button is removed. A non-numeric value throws and is
					// caught below.
					if (Integer.parseInt(totalcount) == adapter.getCount())
						listView.removeFooterView(footerView);
	
					if(Integer.parseInt(totalcount)==0)
					{
						Toast toast = Toast.makeText(Reservation.this, "검색된 정보가 없습니다.", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
				else {
					// An empty totalcount means no response ever set it, as after a failed fetch,
					// so the list is treated as having no results.
					listView.removeFooterView(footerView);
					Toast toast = Toast.makeText(Reservation.this, "검색된 정보가 없습니다.", Toast.LENGTH_SHORT);
					toast.show();
				}
	
				listView.setSelection(position);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		  }
	  }
	};

	/* onCreate */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

		/* activity 스택에 추가 */
		ElevenMain.activityStack.add(this);
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;

		Intent intent = getIntent();
		lendPoint = intent.getStringExtra("lendpoint");
		
		/* 레이아웃 표시 */
		if (Boolean.valueOf(((LibtechGlobal)getApplicationContext()).GLOBAL_DETAIL_PAGE_LENDBOOK)) {
			helper.initLayout(this, "대출&예약 현황", "false");
		}
		else {
			if (lendPoint!=null) {
				if (lendPoint.equals("exchange")) {
					helper.initLayout(this, "캠퍼스간 교류도서 신청목록", "false");
				}
				else {
					helper.initLayout(this, "예약 현황", "false");
				}
			}
			else {
				lendPoint = "lend";
				helper.initLayout(this, "예약 현황", "false");
			}
		}

		/* 로그인 여부 확인 후 처리 */
		if (helper.getUserField(this, "이름").equals(""))
		{
			Intent i = new Intent(Reservation.this, Login.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			return;
		}

		/* 아이템 리스트 생성 */
		this.items = new ArrayList<HashMap<String, Object>>();

		/* 페이지 로딩 버튼 설정 */
		listView  = (ListView)findViewById(android.R.id.list);
		footerView = getLayoutInflater().inflate(R.layout.footerbutton, null, false);
		// The footer holds the next-page button and stays under the rows until the handler removes
		// it.
		listView.addFooterView(footerView);

		// Credentials are read once here and reused by every page request in fetchReservations.
		userId = helper.getUserField(this, "아이디");
		password = helper.getUserField(this, "비밀번호");
		hostUrl = ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_USER_HOST;

		loadPage(page);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	      @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    // Row data is read back from the row's views, including the hidden mastid and bookid
		    // views, not from the items list.
		    TextView txt1 = (TextView)view.findViewById(R.id.item_title);
		    TextView txt2 = (TextView)view.findViewById(R.id.item_author);
		    TextView txt3 = (TextView)view.findViewById(R.id.item_viewdate1);
		    TextView txt4 = (TextView)view.findViewById(R.id.item_viewdate2);
		    TextView txtm = (TextView)view.findViewById(R.id.item_mastid);
		    TextView txtb = (TextView)view.findViewById(R.id.item_bookid);

			showReservationInfo(txt1.getText().toString(), txt2.getText().toString(), txt3.getText().toString(), txt4.getText().toString(), txtm.getText().toString(), txtb.getText().toString());
		  }
	  	});

		Button btn_nextpage = (Button)findViewById(R.id.btn_nextpage);
		btn_nextpage.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View view) {
			// The page field is advanced before loadPage because the worker thread reads this
			// field.
			page++;
			loadPage(page);
		  }
		});
	}

	private void loadPage(int page) {
		// The dialog can't be cancelled by the user, so only the handler's completion or timeout
		// message dismisses it.
		progressDialog = ProgressDialog.show(this, "", "잠시만 기다려주세요.", true, false);

		// The timeout is queued before the thread starts, and the completion path removes it.
		handler.sendEmptyMessageDelayed(TIMEOUT_MESSAGE, 10000);

		new Thread(new Runnable() {
			public void run() {
				// Reads the page field, not the parameter; they agree because both callers pass
				// the field.
				fetchReservations(lendPoint, Reservation.this.page);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void cancelReservation() {
		// Unlike the list loader, this method reads credentials from the LibtechUser preferences.
		// bookid is the one saved by the last showReservationInfo.
		SharedPreferences prefs = getSharedPreferences("LibtechUser", MODE_PRIVATE);
		String userName = prefs.getString("username", "");
		String userId = prefs.getString("userid", "");
		String userPassword = prefs.getString("userpassword", "");

		// In the cancel template, %@1, %@2 and %@3 are filled with the encoded book id, user id
		// and password. The request runs inside the button callback.
		JSONObject json = JsonFetcher.fetchJson(((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_USER_HOST + 
				((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_RESERVE_CANCEL.replace("%@1", Uri.encode(bookid))
				.replace("%@2", Uri.encode(userId)).replace("%@3", Uri.encode(userPassword)));
		
		try {
			if (json == null) {
				Toast.makeText(this, "네트워크 연결상태를 확인해보시기 바랍니다.", Toast.LENGTH_LONG).show();
				return;
			}
			// A non-empty ProcessOk means success. The activity then restarts with its own intent
			// extras, so the list reloads from page 1.
			if (!json.get("ProcessOk").toString().equals("")) {
				Toast.makeText(this, userName + "님 예약 취소되었습니다.", Toast.LENGTH_LONG).show();

				Intent i = new Intent(Reservation.this, Reservation.class);
				i.putExtras(getIntent());
				startActivity(i);
				finish();
				return;
			}
			else {
				// Otherwise the server's ProcessError text is shown. A missing key throws
				// JSONException, which is only logged.
				Toast.makeText(this, json.get("ProcessError").toString(), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data "+e.toString());
		}
	}

	/**
	 * 예약 현황 정보 다이얼로그를 표시합니다.
	 * @param title
	 */
	private void showReservationInfo(String title, String author, String date, String extra, String mastId, String bookId) {
		// Saved in fields because the dialog's button callbacks run later and read them from
		// there.
		this.mastid = mastId;
		this.bookid = bookId;
		
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.lendsubmenu, null);

		TextView t = (TextView)layout.findViewById(R.id.txtTitle_LENDSUB);
		TextView tv1 = (TextView)layout.findViewById(R.id.txtView1_LENDSUB);
		TextView tv2 = (TextView)layout.findViewById(R.id.txtView2_LENDSUB);
		TextView tv3 = (TextView)layout.findViewById(R.id.txtView3_LENDSUB);
		TextView tv4 = (TextView)layout.findViewById(R.id.txtView4_LENDSUB);

		t.setText(title);
		tv1.setText(author);
		tv2.setText(date);
		tv3.setText("");
		tv4.setText("");
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("예약현황 정보입니다.");
		alert.setNeutralButton("상세정보", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Intent intent = new Intent(Reservation.this, SearchDetail.class);
		    	
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	intent.putExtra("mastid", mastid);
		    	startActivity(intent);
			}
		});
		alert.setPositiveButton("예약취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	cancelReservation();
            }
        });
		alert.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		    // Goes through the activity's dialog field, which holds the dialog created below for
		    // this row.
		    Reservation.this.dialog.cancel();
		  }
		});
		alert.setView(layout);
		dialog = alert.create();
		dialog.show();
	}

	/**
	 * 예약 현황을 가져옵니다.
	 * @param lendPoint
	 * @param page
	 */
	private void fetchReservations(String lendPoint, int page) {
		String url = "";
		String encodedId = Uri.encode(userId);
		String encodedPassword = Uri.encode(password);
		
		// Any value other than exchange, including lend, uses the reservation history template.
		if (lendPoint.equals("exchange")) url = ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_EXCHANGEHISTORY;
		else url = ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_RESERVEHISTORY;
			
		// In the history template, %@1, %@2 and %@3 are filled with the encoded user id, the
		// encoded password and the page number, and hostUrl is put in front.
		url = url.replace("%@1", encodedId);
		url = url.replace("%@2", encodedPassword);
		url = url.replace("%@3", Integer.toString(page));

		JSONObject json = JsonFetcher.fetchJson(hostUrl + url);

		// On a null response neither items nor totalcount changes, so the handler shows the
		// previous rows again.
		if (json != null) {
			try {
				// Rows go into a copy, so the shown adapter's list changes only when the handler swaps it.
				items = new ArrayList<HashMap<String, Object>>(items);
				JSONArray jArray = json.getJSONArray("_Model_ll_lendhistory");
				JSONObject json_data;

				if (jArray != null) {
					// Each JSON row becomes a map keyed by the names getView reads, and viewdate1
					// gets a reservation-date label in front.
					for (int i = 0; i < jArray.length(); i++) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						
						json_data = jArray.getJSONObject(i);

						item.put("id", json_data.getString("l_mast_id"));
						item.put("bookid", json_data.getString("l_book_id"));
						item.put("imageurl", json_data.getString("l_image_url"));
						item.put("callno", json_data.getString("l_callno"));
						item.put("title", json_data.getString("l_title"));
						item.put("author", json_data.getString("l_author"));
						item.put("viewdate1", "예약일 :" + json_data.getString("l_reservedate"));
						
						
						items.add(item);
					}
				}
				
				// TotalCount is read after the rows. If parsing fails partway, the rows added so
				// far stay in items and totalcount keeps its previous value.
				totalcount = json.get("TotalCount").toString();
			} catch (JSONException e) {
				Log.e("log_tag", "Error parsing data "+e.toString());
			}
		}
	}

	/* Custom Adapter for BookListAdapter */
	public class BookListAdapter extends BaseAdapter {
		/**
		 * Keeps the caller's list itself, and the handler creates a new adapter for each load.
		 */
		private List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

		/* constructor */
		public BookListAdapter(Context context, List<HashMap<String, Object>> items) {
		  	this.items = items;
		}

		/* 아이템 개수를 반환 */
		@Override
		public int getCount() {
		  return this.items.size();
		}

		/* position을 그대로 반환 */
		@Override
		public Object getItem(int position) {
		  // Returns the position, not the row map, so click handling reads row data from the views
		  // instead.
		  return position;
		}

		/* position의 행에 대한 고유 ID를 반환 */
		@Override
		public long getItemId(int position) {
		  return position;
		}

		/* getView는 XML의 layout을 인플레이트 한후 각뷰를 리턴 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		  	// A new row view is inflated on every call, and convertView is not reused.
		  	View view = getLayoutInflater().inflate(R.layout.lendlist_historyview, parent, false);

		  ImageView img;
		  TextView  tv0, tv1, tv2, tv3, tv4, tv_m, tv_b;

		  img = (ImageView)view.findViewById(R.id.img);
		  tv0 = (TextView)view.findViewById(R.id.item_callno);
		  tv1 = (TextView)view.findViewById(R.id.item_title);
		  tv2 = (TextView)view.findViewById(R.id.item_author);
		  tv3 = (TextView)view.findViewById(R.id.item_viewdate1);
		  tv4 = (TextView)view.findViewById(R.id.item_viewdate2);
		  tv_m = (TextView)view.findViewById(R.id.item_mastid);
		  tv_b = (TextView)view.findViewById(R.id.item_bookid);

		  tv0.setText((String)items.get(position).get("callno"));
		  tv1.setText((String)items.get(position).get("title"));
		  tv2.setText((String)items.get(position).get("author"));
		  tv3.setText((String)items.get(position).get("viewdate1"));
		  tv4.setText((String)items.get(position).get("viewdate2"));
		  tv_m.setText((String)items.get(position).get("id"));
		  tv_b.setText((String)items.get(position).get("bookid"));

		  try {
			String sImageUrl = (String)items.get(position).get("imageurl");
	    	// 이미지 가져오기
	  	    URL myFileUrl = new URL(sImageUrl);
	  	    URLConnection conn = myFileUrl.openConnection();
	          conn.connect();
	  	    InputStream is = conn.getInputStream();
	          BufferedInputStream bis = new BufferedInputStream(is);
	  	    // 비트맵 이미지로 가져온다.
	  	    Bitmap bm = BitmapFactory.decodeStream(bis);
	  	    bis.close();
	  	    img.setImageBitmap(bm); // 이미지 뷰에 비트맵 셋
		  } catch (Exception e) {
			e.printStackTrace();
		  }
		  return view;
		}
	}

	/* 전역 클릭 이벤트 핸들러 */
	public void ClickHandler(View view)
	{
		// Layout clicks declared in XML go to the shared helper, which holds the current activity
		// and the stack.
		helper.ClickHandler(view);
	}
}
