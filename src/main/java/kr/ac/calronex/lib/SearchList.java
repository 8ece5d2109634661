/*
 * Shows library search results as a paged list that is filled from JSON fetched from the library
 * server. The search key arrives in the starting intent. startSearch shows a progress dialog and
 * runs loadResults on a worker thread; loadResults builds one map per row plus the record-type
 * spinner options, then handler message 0 wraps the rows in a ResultAdapter. A new term (from the
 * dialog, the keyboard or voice) or a spinner choice resets listviewPage to 1 and empties list
 * before loading. The next-page footer only raises listviewPage, so the new rows append. The sort
 * and record-type TextViews hold the values that fill the search URL template.
 */
package kr.ac.calronex.lib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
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

public class SearchList extends ListActivity {
	/**
	 * Used for layout, menus and click handling; its currentActivity and activities fields are set
	 * in onCreate before initLayout is called.
	 */
	LibtechActivity helper = new LibtechActivity();
	private ListView listView;
	/**
	 * Each row map holds id, imageurl, callno, title, author, publisher and contain, and holds
	 * motherid only when the server sent l_contain_bool.
	 */
	private ArrayList<HashMap<String, Object>> list;
	/**
	 * 1-based page number placed in the request URL; it is reset to 1 by every path except the
	 * next-page button.
	 */
	private int listviewPage = 1;
	private String searchKey = "";
	private ProgressDialog dialog;
	
	private TextView SearchCountValue;
	private TextView SearchRecordTypeValue;
	private TextView SearchSortKeyValue;	
	
	/**
	 * searchTotalCount is the server's total as text, empty before the first load and "0" after a
	 * JSON parse error; searchResultCount is the label built from it.
	 */
	private String searchResultCount = ""; 
	private String searchTotalCount = "";	
	String searchCategory = ""; 
	
	private ArrayAdapter<String> SortAdapter;
	private ArrayAdapter<String> RecordTypeAdapter;
	private Spinner item_spinner_sort;
	private Spinner item_spinner_Record_type;
	private AlertDialog searchDialog; 
	private EditText inputsearchText;
	private ResultAdapter adapter;
	/**
	 * Lets the handler tell the 10-second timeout apart from the completion message, which uses
	 * what 0.
	 */
	public static int TIMEOUT_MESSAGE = 1001;
	
	/**
	 * Holds the next-page button; it is detached when every result is loaded and reattached on the
	 * next refresh.
	 */
	View footerView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The activity is registered on the shared stack that the helper uses for navigation.
		ElevenMain.activityStack.add(this);
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;
		Intent intent = getIntent(); 		
		searchKey = intent.getStringExtra("searchkey");
		
		// The title falls back to the fixed literal unless the caller passed a headtitle extra.
		String viewTitle = "검색";
		if (intent.getStringExtra("headtitle") != null) {			
			viewTitle = intent.getStringExtra("headtitle");
		}
		helper.initLayout(this, viewTitle, "true");
		
		list = new ArrayList<HashMap<String, Object>>();

		SearchCountValue = (TextView) findViewById(R.id.item_search_count);
		SearchRecordTypeValue = (TextView) findViewById(R.id.item_search_recordtype);
		SearchSortKeyValue = (TextView) findViewById(R.id.item_search_sortkey);
		
		// addFooterView runs before any setAdapter call, which older platform versions require for
		// list footers.
		listView = (ListView) findViewById(android.R.id.list);	
		footerView = getLayoutInflater().inflate(R.layout.footerbutton, null, false);
	    listView.addFooterView(footerView);
		// The dialog must exist first, because setupListeners attaches a listener to its EditText
		// and would otherwise hit a null field.
		createSearchDialog();
		
		
		setupListeners();
		
		// Nothing loads directly here; the sort spinner's listener calls startSearch on every
		// selection, position 0 included.
		setupSortSpinner(searchKey);

		setupRecordTypeSpinner(searchKey);
		
		// The row's hidden id views were filled by ResultAdapter.getView. CLEAR_TOP with
		// SINGLE_TOP reuses a SearchDetail already on the task instead of stacking a second one.
		listView.setOnItemClickListener(new OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				TextView tvcolid = (TextView) view.findViewById(R.id.item_mastid);
				TextView tvmotherid = (TextView) view.findViewById(R.id.item_motherid);
				Intent intent = new Intent(SearchList.this, SearchDetail.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("mastid", tvcolid.getText().toString());	
				intent.putExtra("motherid", tvmotherid.getText().toString());	
				startActivity(intent);
				
			}
		});
		

	}
	

	  /**
	   * The progress dialog is indeterminate and not cancelable, so the handler's dismiss is the
	   * only way it closes.
	   */
	  private void startSearch(){	
		  	dialog = ProgressDialog.show(SearchList.this, "도서검색", "잠시만 기다려 주세요.", true, false);
		  	// Ten seconds after the request starts, the timeout only closes the progress dialog
		  	// and leaves the list as it is. The rows are rebuilt only by the message 0 sent when
		  	// loading finishes.
		  	handler.sendEmptyMessageDelayed(TIMEOUT_MESSAGE, 10000);
			new Thread(new Runnable() {
				public void run() {				
					// This runs on a worker thread and appends to a copy of list, which the handler
					// then shows. Only the paths that assign a new list start from empty, so the
					// next-page path adds rows to the ones already shown.
					loadResults(searchKey,listviewPage);	
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
			
/**
 * Wires three inputs: the re-search button opens the dialog, the keyboard's search action runs
 * search, and the footer button loads the next page.
 */
private void setupListeners() {
			
			final Button btnResearch = (Button) this.findViewById(R.id.btnresearch);
			btnResearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					searchDialog.show();
				}
			});	
			
			inputsearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
						search(inputsearchText.getText().toString());
					}
					// Returning false lets the editor also run its default handling for the
					// action.
					return false;
				}
			});
			
			
			final Button btn_nextpage = (Button) this.findViewById(R.id.btn_nextpage);
			btn_nextpage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The list is not cleared here, so loadResults appends the next page to the
					// rows already shown.
					listviewPage = listviewPage +1;
					
					startSearch();
				}
			});	
		
}

/**
 * Shared entry point for the dialog's search button, the keyboard search action and the voice
 * result.
 */
private void search(String inputStr) {
	// On empty input the previous key, page and rows stay in place and nothing is loaded. An
	// accepted term starts from an empty list so its rows do not append to the earlier results.
	if (!inputStr.equals("")) {
		searchKey = inputStr;
		listviewPage=1;
		list = new ArrayList<HashMap<String, Object>>();
		startSearch();			
	} else {
		Toast.makeText(SearchList.this, "검색어가 없습니다.", Toast.LENGTH_SHORT).show();
	}
}

/**
 * Created with no Looper argument while the activity is constructed, so messages run on the main
 * thread, where views may be touched.
 */
Handler handler =  new Handler() {
	@Override
	public void handleMessage(Message msg) {
		
		if(msg.what == TIMEOUT_MESSAGE){			
			dialog.dismiss();
		} else{
			try
			{ 		
				dialog.dismiss();
				// A new adapter is built each time over the current list object, so it sees every
				// row appended so far.
				adapter = new ResultAdapter(SearchList.this, list);
			
				adapter.notifyDataSetChanged();
				// Restores a footer removed by an earlier complete load, before setAdapter, so the
				// button can return for a new search.
				if(listView.getFooterViewsCount() == 0) listView.addFooterView(footerView);
				listView.setAdapter(adapter);			
				
				// For page 1 the list scrolls to the top; for later pages the selection goes to
				// getCount() minus 21, so with 40 rows it lands on index 19.
				int seltPos = listviewPage == 1 ? 0 : adapter.getCount()-21 ;
				  
				// When the loaded row count equals the server total, the next-page footer is taken
				// off. It is put back above, before setAdapter, for the next search's rows.
				if(searchTotalCount != null && !searchTotalCount.equals("") && Integer.parseInt(searchTotalCount) == adapter.getCount()){
					listView.removeFooterView(footerView);
				}
				
				
				listView.setSelection(seltPos);
				
				
				SearchCountValue.setText(searchResultCount);	
				
				// RecordTypeAdapter is rebuilt by loadResults from the latest response, so the
				// spinner options follow the current search.
				item_spinner_Record_type.setAdapter(RecordTypeAdapter);
				if(searchTotalCount != null && !searchTotalCount.equals("") && Integer.parseInt(searchTotalCount) == 0){
					Toast.makeText(SearchList.this, "검색된 정보가 없습니다.", Toast.LENGTH_SHORT).show();
				}
				
		} catch (Exception e) {
		        e.printStackTrace();
	    }
		}
	}
};



// Data loading
private void loadResults(String searchStr, int nPageCnt){
	
	JSONArray jArray;
	searchCategory = searchStr;
	
	// The endpoint is chosen from the key. Fixed category keys use configured paths from
	// LibtechGlobal or literal paths, and the recommendation path gets the page number as %@1. Any
	// other key is a free search: %@1 is the URL-encoded term, %@2 the page, %@3 the sort key text
	// and %@4 the record type text.
	JSONObject json = JsonFetcher.fetchJson(((LibtechGlobal)(this.getApplicationContext())).GLOBAL_STRING_USER_HOST
		+ (searchStr.equals("신간도서") ? ((LibtechGlobal)(this.getApplicationContext())).GLOBAL_STRING_NEW_BOOK :
			searchStr.equals("인기도서") ? ((LibtechGlobal)(this.getApplicationContext())).GLOBAL_STRING_BEST_CIRCULATION :
			(searchStr.equals("신착비도서") || searchStr.equals("비도서")) ? "/MSearch/NewNonBook?output=json":
			(searchStr.equals("추천도서") || searchStr.equals("권장도서")) ? ((LibtechGlobal)(this.getApplicationContext())).GLOBAL_STRING_RECOMMENDATION_BOOK.replace("%@1",Integer.toString(nPageCnt)) : 
			searchStr.equals("교내논문검색") ? "/Search/?rt=DK&output=json" :
			((LibtechGlobal)(this.getApplicationContext())).GLOBAL_STRING_SEARCH.replace("%@1", LibtechActivity.urlEncode(searchStr)).replace("%@2", Integer.toString(nPageCnt)).replace("%@3", SearchSortKeyValue.getText()).replace("%@4", SearchRecordTypeValue.getText()))
		);
	
		try {
			if(json != null){	
				// The field is reassigned to a copy before rows are added, so the list held by the
				// current adapter is not changed from this worker thread.
				list = new ArrayList<HashMap<String, Object>>(list);
				jArray = json.getJSONArray("libtechArraySearchList");
				// getString throws JSONException if a row lacks a field; rows added before the bad
				// one stay in the list and the catch below sets the total to "0".
				for(int i = 0 ; jArray.length()>i; i++){
					HashMap<String, Object> map = new HashMap<String, Object>();
					JSONObject json_data = jArray.getJSONObject(i);
					
					String tmpContain = "";
					// The label is set only when l_contain_bool is the text "true"; a missing or
					// null flag leaves it empty.
					if(!json_data.isNull("l_contain_bool"))
						tmpContain =  json_data.getString("l_contain_bool").equals("true") ? "[원문정보 있음]" : "";	
					
					map.put("id", json_data.getString("l_mast_id"));
					map.put("imageurl", json_data.getString("l_image_url"));
					map.put("callno", json_data.getString("l_callno"));
					map.put("title", json_data.getString("l_title"));
					map.put("author", json_data.getString("l_author"));					
					map.put("publisher", json_data.getString("l_publisher"));
					map.put("contain", tmpContain);
					
					// Rows without l_contain_bool get no motherid key, so getView sets a null text
					// and the detail screen receives an empty motherid.
					if(!json_data.isNull("l_contain_bool"))
							map.put("motherid", json_data.getString("strConnectID"));
					
					list.add(map);					
				}
				// getJSONArray throws when ModelSearchRefine is absent, so the total is not read
				// and ends up "0".
				jArray = json.getJSONArray("ModelSearchRefine");			
				// isNull(0) is true for an empty array, so an empty refine list keeps the previous
				// RecordTypeAdapter.
				if(!jArray.isNull(0)){		
					
					// Two passes are used: the first counts entries with l_type "1" to size the
					// array, the second fills it after a fixed header at index 0. For types 1, 2,
					// 1 the array has three slots: header, "text=param", "text=param".
					int recordlen = 0;
		             
		               for(int i=0; i<jArray.length();i++){		                	
		                	JSONObject json_data = jArray.getJSONObject(i);
		                	if(json_data.getString("l_type").equals("1")){
		                		recordlen++;
		                	}
		                }		               
		                String[] record_type = new String[recordlen+1];
		                record_type[0] = "자료유형";
		                int slot = 0;
		               
		                for(int i=0; i<jArray.length();i++){		                	
		                	JSONObject json_data = jArray.getJSONObject(i);
		                	if(json_data.getString("l_type").equals("1")){
				                // The "text=parameter" form is split again by the record-type
				                // listener, which keeps what follows the first "=".
				                record_type[++slot] = json_data.getString("l_text")+"="+json_data.getString("l_parameter_type");
			                }
			             }
		                
		                RecordTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, record_type);
						RecordTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

					} 		 
				
				// get throws JSONException when the count key is missing, so the catch then sets
				// the total to "0".
				searchTotalCount = json.get("libtechDetailsIntegerSearchResultCount").toString();
				searchResultCount = searchTotalCount + "개 검색됨";
				
				}else{
					// called from the worker thread, so the toast has to be shown on the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SearchList.this, "검색 데이타에 문제가있습니다.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (JSONException e) {
				// With "0" the handler shows the no-results toast and, when no rows were added,
				// removes the footer because 0 equals the row count.
				searchTotalCount = "0";
		        	Log.e("log_tag", "Error parsing data "+e.toString());
		    }
		
	}

/**
 * Builds the re-search dialog once; it is shown again for each re-search, so the EditText is
 * cleared after use.
 */
private void createSearchDialog(){
		inputsearchText = new EditText(this);
		inputsearchText.setSingleLine(true);
		// With the search IME action, the keyboard key fires the editor listener from
		// setupListeners instead of inserting a newline.
		inputsearchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("검색어를 입력하세요 ")
				.setPositiveButton("검색",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The defaulttext header is updated even when search rejects empty
								// input, in which case it becomes empty.
								search(inputsearchText.getText().toString());
								((TextView)findViewById(R.id.defaulttext)).setText(inputsearchText.getText().toString());
								inputsearchText.setText("");
							}
						})
				.setNeutralButton("음성검색",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								  try {
									  	// The spoken text comes back through onActivityResult
									  	// under request code 1234.
							            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
							            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
							            startActivityForResult(intent, 1234);
							        } catch (ActivityNotFoundException a) {
							            Toast.makeText(SearchList.this, "Activity Not Found", Toast.LENGTH_LONG).show();
							        }
							}
						})
				.setNegativeButton("취소",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								searchDialog.cancel();
							}
						}).setView(inputsearchText);
 searchDialog = builder.create();
	}

/**
 * For the fixed category keys the spinner is made INVISIBLE, so it keeps its layout space while it
 * cannot be used.
 */
private void setupRecordTypeSpinner(String searchStr) {
	item_spinner_Record_type = (Spinner) findViewById(R.id.item_spinner_Record_type);
	if(searchStr.equals("신간도서") || searchStr.equals("인기도서") || searchStr.equals("추천도서") || searchStr.equals("신착비도서")
			 || searchStr.equals("비도서") || searchStr.equals("신착도서") || searchStr.equals("권장도서") || searchStr.equals("교내논문검색")){
		item_spinner_Record_type.setVisibility(View.INVISIBLE);		
	} 
	
	item_spinner_Record_type.setOnItemSelectedListener(new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			
			String selectedItem = adapterView.getSelectedItem().toString();

			// Position 0 is the header entry, so selecting it, as on first display, starts no
			// search.
			if(position != 0){
				// Keeps what follows the first "="; for "A=b" the record type becomes "b".
				String recordType = selectedItem.substring(selectedItem.indexOf("=")+1);
				SearchRecordTypeValue.setText(recordType);
				listviewPage = 1;
				list = new ArrayList<HashMap<String, Object>>();
				startSearch();
				}
           
		}
		public void onNothingSelected(AdapterView<?> adapterView) {
			return;
		} 
	});
}

/**
 * Maps the visible sort labels to sort-key codes that loadResults places in the URL.
 */
private void setupSortSpinner(String searchStr) {
	
	String[] sort = new String[]{"기본순", "서명순", "저자순", "발행년도(ㄱ-ㅎ)", "발행년도(ㅎ-ㄱ)",};
	item_spinner_sort = (Spinner) findViewById(R.id.item_spinner_sort);
	SortAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sort);
	SortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	item_spinner_sort.setAdapter(SortAdapter);
  
	if(searchStr.equals("신간도서") || searchStr.equals("인기도서") || searchStr.equals("추천도서") || searchStr.equals("신착비도서")
		 || searchStr.equals("비도서") || searchStr.equals("신착도서") || searchStr.equals("권장도서") || searchStr.equals("교내논문검색")){
		item_spinner_sort.setVisibility(View.INVISIBLE);
	
	}

	// A label matching none of the branches, the first one included, leaves sortkey empty.
	item_spinner_sort.setOnItemSelectedListener(new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			
			String selectedItem = adapterView.getSelectedItem().toString();
			String sortkey = "";
			if(selectedItem.equals("서명순")){
				sortkey = "t";
			}else if(selectedItem.equals("저자순")){
				sortkey = "a";
			}else if(selectedItem.equals("발행년도(ㄱ-ㅎ)")){
				sortkey = "y";
			}else if(selectedItem.equals("발행년도(ㅎ-ㄱ)")){
				sortkey = "yd";
			}else if(selectedItem.equals("기본순)")){
				sortkey = "";
			}
			SearchSortKeyValue.setText(sortkey);
			
			// Each selection restarts the search from page 1 with an empty list.
			listviewPage = 1;
			list = new ArrayList<HashMap<String, Object>>();
			startSearch();
           
		}
		public void onNothingSelected(AdapterView<?> adapterView) {
			return;
		} 
	});

}


		public void ClickHandler(View view) {
				helper.ClickHandler(view);
		}

// Voice recognition
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// 1234 is the request code used by the dialog's voice button. EXTRA_RESULTS is ordered by
	// recognizer confidence, so index 0 is the best match.
	if (requestCode == 1234 && resultCode == RESULT_OK) {
		ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		
		search(thingsYouSaid.get(0));
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}

// Search ListView
public class ResultAdapter extends BaseAdapter {
        /**
         * The constructor replaces this initial list with the caller's list object, so the adapter
         * reads the same rows the activity holds.
         */
        private List<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
        public ResultAdapter(Context context, List<HashMap<String, Object>> items) {
            this.items = items;
        }
        public int getCount() {
            return items.size();
        }
        public Object getItem(int position) {
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * A new row is inflated on every call; convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	View row = getLayoutInflater().inflate(R.layout.searchlist_listview, parent, false);
        	
        	ImageView nimageview = (ImageView) row.findViewById(R.id.img);
        	TextView tvcallno = (TextView) row.findViewById(R.id.item_callno);
        	TextView tvtitle = (TextView) row.findViewById(R.id.item_title);
        	TextView tvauthor = (TextView) row.findViewById(R.id.item_author);
        	TextView tvpublisher = (TextView) row.findViewById(R.id.item_publisher);
        	TextView tvcolid = (TextView) row.findViewById(R.id.item_mastid);
        	TextView tvmotherid = (TextView) row.findViewById(R.id.item_motherid);
        	
        	TextView tvcontain = (TextView) row.findViewById(R.id.item_contain);
        	
        	String imgpath = (String) items.get(position).get("imageurl");
        	try {
        		 // A cover is fetched only when the URL text contains png, jpg or bmp. A null
        		 // path, a failed connection or any other exception falls back to the noimg
        		 // drawable.
        		 if(imgpath.contains("png") || imgpath.contains("jpg") || imgpath.contains("bmp")  ){
        	        URL imgUrl = new URL(imgpath);
        	        URLConnection conn  = imgUrl.openConnection();
        	        conn.connect();
        	         
        	        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
        	        Bitmap bm = BitmapFactory.decodeStream(bis);
        	        bis.close();
        	         
        	        nimageview.setImageBitmap(bm);
        		 }else{
        			 nimageview.setImageResource(R.drawable.noimg);	
        		 }
        		 
        	} catch (Exception  e) {
        		nimageview.setImageResource(R.drawable.noimg);	
        	}
        	 
        	tvcallno.setText((String) items.get(position).get("callno"));
        	tvtitle.setText((String) items.get(position).get("title"));
        	tvauthor.setText((String) items.get(position).get("author"));
        	tvpublisher.setText((String) items.get(position).get("publisher"));
        	// The hidden id and motherid views are what the list click listener reads to open the
        	// detail screen.
        	tvcolid.setText((String) items.get(position).get("id"));
        	tvcontain.setText((String) items.get(position).get("contain"));
        	tvmotherid.setText((String) items.get(position).get("motherid"));
        	
        
        	
            return row;
        }
        
	}
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	helper.createOptionsMenu(menu);
	return super.onCreateOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	// The helper handles the item only when the superclass returns false, and it receives the
	// current searchKey.
	return super.onOptionsItemSelected(item) || helper.handleMenuItem(SearchList.this, item, searchKey);
}		
		
}
