/*
 * Shows the signed-in user's library loans in a list with two tabs: current loans ("history") and
 * the full lending record ("historyall"). The list is fetched as JSON one page at a time. loadPage
 * shows a progress dialog and runs fetchPage on a worker thread, which builds the request URL and
 * passes it to parseHistory. parseHistory appends rows to a copy of historyItems and sets
 * totalCount; messageHandler then rebinds the list on the main thread, toggles the next-page
 * footer and reports empty or unknown-user results. Tab switches, renewal and the next-page button
 * all reset or advance pageNumber, tabType and historyItems before calling loadPage.
 */
package kr.ac.calronex.lib;

import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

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

public class Lend extends ListActivity{
	private ArrayList<HashMap<String,Object>> historyItems;
	private LendHistoryAdapter adapter;
	private Resources resources;
	private Intent classIntent;
	private CustomDialog messageDialog;
	private AlertDialog dialog;
	View footerView ;
	private ProgressDialog progressDialog;
	/**
	 * Message code for the 10-second load timeout; any other code on messageHandler means a load
	 * finished.
	 */
	public static int TIMEOUT_MESSAGE = 1001;
	private ListView listView;
	/**
	 * 1-based page index for the current tab; reset to 1 on a tab switch and after renewal, raised
	 * by the next-page button.
	 */
	private int pageNumber = 1;
	
	/**
	 * totalCount holds the server's TotalCount as text and stays "" until a response sets it,
	 * which the handler treats as "hide the footer, show no dialog".
	 */
	private String userId = "", userPassword = "", hostUrl = "", tabType = "", masterId = "", bookId = "", totalCount = "";
	String lendEndDate = "";
	private List <String> renewalChecks = new ArrayList<String>();
	private String message = "";
	
	boolean loaded = false;
	
	LibtechActivity clickHelper = new LibtechActivity();
	
	/**
	 * The timeout only dismisses the progress dialog; the worker keeps running and its completion
	 * message still rebinds the list. The worker reads tabType when it runs, so callers set
	 * tabType before calling this.
	 */
	private void loadPage(final int page) {
		progressDialog = ProgressDialog.show(this, "",
				"잠시만 기다려주세요.", true, false);
		messageHandler.sendEmptyMessageDelayed(TIMEOUT_MESSAGE, 10000);
		new Thread(new Runnable() {

			@Override
			public void run() {
				fetchPage(tabType, page);
				messageHandler.sendEmptyMessage(0);
			}

		}).start();
	}
	
	/**
	 * Runs on the main thread, so the adapter swap and dialogs happen here rather than on the
	 * worker that fetched the data.
	 */
	Handler messageHandler = new Handler() {
		 public void handleMessage(Message msg) {
			 if (msg.what == TIMEOUT_MESSAGE) {
				 progressDialog.dismiss();
			 }
			 else{
				 // The load is done, so its timeout must not dismiss a later load's dialog.
				 messageHandler.removeMessages(TIMEOUT_MESSAGE);
				 loaded = true;	 	
				 progressDialog.dismiss();
		        	 adapter = new LendHistoryAdapter(Lend.this, historyItems);
				 listView.setAdapter(adapter);
				 // The selection keeps the view near the newly appended rows, e.g. after page 2
				 // brings the list to 20 rows, count - 11 selects row 9; the first page always
				 // selects row 1.
				 int position = 1;
				 if(pageNumber != 1)
					position = adapter.getCount() - 11;
		           if(totalCount.equals("") == false){
		        	   // The footer is hidden once every row is loaded: TotalCount 23 with 23 rows
		        	   // hides it, with 20 rows it stays visible.
		        	   if(Integer.parseInt(totalCount) == adapter.getCount() || totalCount.equals("0")){
			        	   footerView.setVisibility(View.GONE);
			           }else{
			        	   footerView.setVisibility(View.VISIBLE);	   
			           }
		        	   // A total of 0 shows a "no loans" notice whose button only closes it.
		        	   if(Integer.parseInt(totalCount) == 0){
		        		   message = "대출현황이 없습니다.";
			        		CustomDialog.Builder builder = new CustomDialog.Builder(Lend.this);
			        		messageDialog = builder.setTitle("알림").setCentered(true).setMessage(message).setPositiveButton("확인",
			        				new DialogInterface.OnClickListener() {
			        					public void onClick(DialogInterface dialog, int which) {
			        					}
			        				}).create();
				        	messageDialog.show();	
		        	   }else if(Integer.parseInt(totalCount) == -1){
		        		   message = "이용자가 확인되지 않습니다. 로그인을 다시 해주세요.";
		        		   CustomDialog.Builder builder = new CustomDialog.Builder(Lend.this);
		   	        		messageDialog = builder.setTitle("알림").setCentered(true).setMessage(message).setPositiveButton("확인",
		   	        				new DialogInterface.OnClickListener() {
		   	        					public void onClick(DialogInterface dialog, int which) {
		   	        						Intent i = new Intent(Lend.this, Login.class);
		   	        						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				        					startActivity(i);
		   	        					}
		   	        				}).create();
		   	        		messageDialog.show();
		        	   }
		        	   // Reached for every non-empty totalCount, including both dialog cases.
		        	   listView.setSelection(position);
		           }else{
		        	   // With no response yet (totalCount "") the footer stays hidden and no
		        	   // dialog appears.
		        	   footerView.setVisibility(View.GONE);
		           }
		          
			 }			 
		 }		 	 
	};
	
	/**
	 * Runs on the worker thread. A null fetch result leaves historyItems and totalCount untouched,
	 * so after a tab switch the preset "0" yields the "no loans" dialog.
	 */
	private void parseHistory(String url) {
		try{
			JSONObject jsonResult = JsonFetcher.fetchJson(url);
			if(jsonResult != null){
				// Rows go into a copy, so the shown adapter's list changes only when the handler swaps it.
				historyItems = new ArrayList<HashMap<String,Object>>(historyItems);
				JSONArray jsonHistorys = jsonResult.getJSONArray("_Model_ll_lendhistory");				
				for (int i = 0; i < jsonHistorys.length(); i++) {
					HashMap<String,Object> item = new HashMap<String,Object>();
					JSONObject jsonItem = jsonHistorys.getJSONObject(i);
					item.put("id", jsonItem.getString("l_mast_id"));
					item.put("bookid", jsonItem.getString("l_book_id"));
					item.put("imageurl", jsonItem.getString("l_image_url"));
					item.put("callno", jsonItem.getString("l_callno"));
					item.put("title", jsonItem.getString("l_title"));
					item.put("author", jsonItem.getString("l_author"));
					item.put("publisher", jsonItem.getString("l_publisher"));
					// Each row stores display-ready text with its label prefix, so the adapter and
					// detail dialog show the values as stored.
					item.put("viewdate1", "대출일 : " + jsonItem.getString("l_lenddate"));
					item.put("renewal_check", jsonItem.getString("l_renewal_check_yesno"));
					// On the current-loan tab the second date is the due date from l_returdate
					// whatever the renewal flag says; on the full tab it is the return date from
					// l_retudate.
					if(tabType.equals("history"))
					{
						if (jsonItem.getString("l_renewal_check_yesno").equals("yes"))
							item.put("viewdate2", "반납예정일 : " + jsonItem.getString("l_returdate"));
						else
							item.put("viewdate2", "반납예정일 : " + jsonItem.getString("l_returdate"));
					}else{
						item.put("viewdate2", "반납일 : " + jsonItem.getString("l_retudate"));
					}
					
					historyItems.add(item);
				}
				// get(...).toString() accepts TotalCount as either a JSON number or a string.
				totalCount = jsonResult.get("TotalCount").toString();

				if(jsonResult.isNull("LendEndDate") == false)lendEndDate = jsonResult.getString("LendEndDate");			
			}
		}catch(JSONException e){
			// Rows added before the exception stay in historyItems, and "0" makes the handler hide
			// the footer and show the "no loans" dialog.
			totalCount = "0";
		}
		
	}
	
	/**
	 * Renews the loan whose book id showDetailDialog stored, using credentials from the
	 * "LibtechUser" preferences rather than the userId and userPassword fields. A null response is
	 * reported as a network problem, a non-empty ProcessOk as success, and anything else with the
	 * server's ProcessError text. A missing key ends in the catch, where it is only logged.
	 */
	private void renewBook(){
		SharedPreferences preferences = getSharedPreferences("LibtechUser", MODE_PRIVATE);
		String username = preferences.getString("username", "");
		String userid = preferences.getString("userid", "");
		String userpassword = preferences.getString("userpassword", "");
		String url = ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_USER_HOST + ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_LENDHISTORY_RENEWAL; 
		// The renewal template takes the book id in %@1 and the encoded user id and password in
		// %@2 and %@3.
		url = url.replace("%@1", bookId);
		url = url.replace("%@2", Uri.encode(userid));
		url = url.replace("%@3", Uri.encode(userpassword));
		 JSONObject jsonRenewalResult = JsonFetcher.fetchJson(url);
		 try { 
			 if(jsonRenewalResult == null)
				 Toast.makeText(Lend.this, "네트워크 연결상태를 확인해보시기 바랍니다.", Toast.LENGTH_LONG).show();
			 else if(!jsonRenewalResult.get("ProcessOk").toString().equals(""))             	
		     {
		        Toast.makeText(Lend.this, username + "님 " + "연기되었습니다.", Toast.LENGTH_SHORT).show();
		        
		     }else{
		    	Toast.makeText(Lend.this, jsonRenewalResult.get("ProcessError").toString(), Toast.LENGTH_LONG).show();  
		     }
	         	
	        
	        
	    } catch (JSONException e) {
	        Log.e("log_tag", "Error parsing data "+e.toString());
	    }
	}

	/**
	 * Both tabs point at the same content view because the single ListView is reloaded on each
	 * switch. The change listener is attached after setCurrentTab, so the initial selection does
	 * not fire it; onCreate's loadPage performs the first load.
	 */
	private void setupTabs(){
        TabHost tabs = (TabHost) findViewById(R.id.tabHost);
        // tell the TabHost to setup
        tabs.setup();
        tabs.addTab(tabs.newTabSpec("history").setIndicator("대출조회", resources.getDrawable(R.drawable.lendlist)).setContent(R.id.historyall));
        TabHost.TabSpec allspec = tabs.newTabSpec("historyall").setIndicator("대출현황전체", resources.getDrawable(R.drawable.lendalllist));
        allspec.setContent(R.id.historyall);
        tabs.addTab(allspec);
        if(tabType.equals("history")) tabs.setCurrentTab(0);
        else if(tabType.equals("historyall")) tabs.setCurrentTab(1);
        
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tabName) {
				if(tabName.equals("history"))
					tabType = "history";
				else if(tabName.equals("historyall"))
					tabType = "historyall";
				
				// Switching tabs discards the old rows and presets totalCount to "0" before
				// loading page 1 of the new tab.
				historyItems = new ArrayList<HashMap<String,Object>>();
       		 footerView.setVisibility(View.GONE);
       		 totalCount = "0";
				pageNumber = 1;
				loadPage(1);
			}});
	}
	
	/**
	 * masterId and bookId go into fields because the button listeners run later and read them
	 * there; renewBook uses bookId.
	 */
	private void showDetailDialog(String title, String view1, String viewDate1, String viewDate2, String mastid, String bookid, String renewalCheck){
		masterId = mastid;
		bookId = bookid;
		String strMenu = "", alertMsg = "";
		// Only the current-loan tab gets a renewal label; the full tab passes an empty label.
		if(tabType.equals("history")){
			strMenu = "연기하기";
			alertMsg = "대출현황 정보 입니다.";
		}
		else if(tabType.equals("historyall")){
			strMenu = "";
			alertMsg = "대출현황 정보 입니다.";
		}
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.lendsubmenu, null);
        
		TextView txtTitle = (TextView)layout.findViewById(R.id.txtTitle_LENDSUB);
		TextView txtView1 = (TextView)layout.findViewById(R.id.txtView1_LENDSUB);
		TextView txtView2 = (TextView)layout.findViewById(R.id.txtView2_LENDSUB);
		TextView txtView3 = (TextView)layout.findViewById(R.id.txtView3_LENDSUB);
		TextView txtView4 = (TextView)layout.findViewById(R.id.txtView4_LENDSUB);

		txtTitle.setText(title);			//제목
		txtView1.setText(view1);				//저자
		txtView2.setText(viewDate1);		//대출일
		txtView3.setText(viewDate2);		//반납예정일
		txtView4.setText("");		//공란

		// The renewal button is offered only when the row's renewal flag is "yes". renewBook
		// finishes its request before the list is cleared and reloaded from page 1, so the reload
		// sees the new dates.
		if(renewalCheck.equals("yes"))
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(alertMsg)
							.setNeutralButton("상세정보", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Lend.this, SearchDetail.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("mastid", masterId);
								startActivity(intent);
							}}).
					setPositiveButton(strMenu, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
				    			if(tabType.equals("history") || tabType.equals("historyall"))
				    			{
				    				renewBook();
				    				historyItems = new ArrayList<HashMap<String,Object>>();
				    				pageNumber = 1;
					    			loadPage(pageNumber);
				    			}
							} });
			alertBuilder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancels through the dialog field, which holds the most recently created
					// detail dialog.
					Lend.this.dialog.cancel();
				}});

			alertBuilder.setView(layout);
	
			dialog = alertBuilder.create();
			dialog.show();
		}
		else
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(alertMsg)
							.setNeutralButton("상세정보", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Lend.this, SearchDetail.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("mastid", masterId);
								startActivity(intent);
							}});
			alertBuilder.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Lend.this.dialog.cancel();
				}});

			alertBuilder.setView(layout);
	
			dialog = alertBuilder.create();
			dialog.show();
		}
		
	}
	/**
	 * The tabType parameter is the field's value passed by loadPage. An unrecognised tab type
	 * leaves the template empty, so the request goes to hostUrl alone.
	 */
	private void fetchPage(String tabType, int page){	
		String url = "";
		if(tabType.equals("history"))
			url = ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_LENDHISTORY;
		else if(tabType.equals("historyall"))
			url = ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_LENDHISTORY_ALL;
		// The list templates take the encoded user id in %@1, the password in %@2 and the page
		// number in %@3.
		url = url.replace("%@1", Uri.encode(userId));
		url = url.replace("%@2", Uri.encode(userPassword));
		url = url.replace("%@3", Integer.toString(page));
		parseHistory(hostUrl + url);
	}
	
	public void ClickHandler(View target){
    	clickHelper.ClickHandler(target);
    }
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ElevenMain.activityStack.add(this);
		clickHelper.currentActivity = this;
		clickHelper.activities = ElevenMain.activityStack;
		
		Intent thisIntent = getIntent();
		String argString = thisIntent.getStringExtra("StrName");
    	tabType = thisIntent.getStringExtra("lendpoint");
		
    	clickHelper.initLayout(this, argString, "false");
    	// Without a stored user name, this starts Login and skips all list setup.
    	if(clickHelper.getUserField(this, "이름").equals("")){
    		Intent i = new Intent(Lend.this, Login.class);
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
    	}else{
	        resources = getResources();
	        
	        // 리스트뷰
	        historyItems = new ArrayList<HashMap<String,Object>>();
	        
	        listView = (ListView) findViewById(android.R.id.list);
	        LayoutInflater  inflater = getLayoutInflater();
			 footerView = inflater.inflate(R.layout.footerbutton, null, 
					            false);
			// The footer is added before any adapter is set, which older ListView versions
			// require.
			listView.addFooterView(footerView);
		
	        classIntent = new Intent().setClass(this, Lend.class);
	        userId = clickHelper.getUserField(this, "아이디");
	        userPassword = clickHelper.getUserField(this, "비밀번호");
	        hostUrl = ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_USER_HOST;
	        
	        setupTabs();
	        
	        loadPage(pageNumber);
	  
	        // position indexes historyItems directly because the list has no header views; a tap
	        // on the footer button is handled by its own click listener.
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					TextView view1 = (TextView)view.findViewById(R.id.item_title);
					TextView view2 = (TextView)view.findViewById(R.id.item_author);
					
					TextView viewdate1 = (TextView)view.findViewById(R.id.item_viewdate1);
					TextView viewdate2 = (TextView)view.findViewById(R.id.item_viewdate2);
					
					TextView Mastid = (TextView)view.findViewById(R.id.item_mastid);
					TextView Bookid = (TextView)view.findViewById(R.id.item_bookid);
					
					showDetailDialog(view1.getText().toString(),
							view2.getText().toString(),
							viewdate1.getText().toString(),
							viewdate2.getText().toString(),
							Mastid.getText().toString(),
							Bookid.getText().toString(),
							(String) historyItems.get(position).get("renewal_check"));
				}
	        	
	        });
	        
	        Button btnNext = (Button)findViewById(R.id.btn_nextpage);
	        // historyItems is not cleared here, so the next page's rows are appended after the
	        // ones already shown.
	        btnNext.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					pageNumber = pageNumber + 1;
	        		loadPage(pageNumber);				
				}
	        });
    	}
    	
	}


    
	
	/**
	 * Keeps the list it was given rather than copying it. parseHistory fills a fresh copy, so a
	 * bound adapter's rows change only when the handler builds a new adapter.
	 */
	public class LendHistoryAdapter extends BaseAdapter {
		 
        private List<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();
        
        public LendHistoryAdapter(Context aContext, List<HashMap<String,Object>> historyItems) {
        	items = historyItems;
        }
        
		@Override
        public int getCount() {
            return items.size();
        }                 
 
        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row map; callers read row data from
            // historyItems instead.
            return position;
        }
 
        @Override
        public long getItemId(int position) {
            return position;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A new row view is inflated on every call and convertView is ignored.
            View view = inflater.inflate(R.layout.lendlist_historyview, parent, false);
            
            ImageView img = (ImageView)view.findViewById(R.id.img);
            TextView callno = (TextView)view.findViewById(R.id.item_callno);
            TextView title = (TextView)view.findViewById(R.id.item_title);
            TextView author = (TextView)view.findViewById(R.id.item_author);
            TextView viewdate1 = (TextView)view.findViewById(R.id.item_viewdate1);
            TextView viewdate2 = (TextView)view.findViewById(R.id.item_viewdate2);
            
            TextView Mastid = (TextView)view.findViewById(R.id.item_mastid);
			TextView Bookid = (TextView)view.findViewById(R.id.item_bookid);
            
            callno.setText((String)items.get(position).get("callno"));
            title.setText((String)items.get(position).get("title"));
            author.setText((String)items.get(position).get("author"));
            viewdate1.setText((String)items.get(position).get("viewdate1"));
            viewdate2.setText((String)items.get(position).get("viewdate2"));
            Mastid.setText((String)items.get(position).get("id"));
            Bookid.setText((String)items.get(position).get("bookid"));
            
            // Appends on every bind, so renewalChecks grows each time rows are redrawn.
            renewalChecks.add((String)items.get(position).get("renewal_check"));
            // An image URL containing "#thumbnail" in any letter case loads no picture, leaving
            // the layout's default image.
            if(items.get(position).get("imageurl").toString().toLowerCase().contains("#thumbnail")){
            }else{
            // The image is downloaded and decoded on the calling thread while the row is built.
            // Any failure is printed and the row is returned without a picture.
            try {
                URL aURL = new URL((String)items.get(position).get("imageurl"));

                URLConnection conn = aURL.openConnection();
                conn.connect();
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                Bitmap bm = BitmapFactory.decodeStream(bis);
                bis.close();
                img.setImageBitmap(bm);
          } catch (Exception e) {
            e.printStackTrace();
          }
            }
            return view;
        }
	}
}
