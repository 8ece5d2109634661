package kr.ac.calronex.lib;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import app.support.JsonFetcher;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged board list. Each page's rows are appended to postList, and the adapter is rebuilt over all
 * of them.
 */
public class BoardList extends ActivityGroup
{
	LibtechActivity helper = new LibtechActivity();
	
	// ListView 선언
	private ListView listView;
	// ArrayList 선언
	private ArrayList<HashMap<String, Object>> postList;
	// footer버튼 변수
	private int page = 1;// 페이지
	
	// Footer 뷰
	View footerView;
	
	private String boardName = "";
	private String boardTitle = "";
	
	private void showLoginDialog(String title)
	{
		// Creating and Building the Dialog
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);//alert dialog 제목
		alertDialog.setNegativeButton("로그인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent = new Intent(BoardList.this, Login.class);
				startActivity(intent);
			}
		});
		alertDialog.create().show();//dialog start
	}
	
	/**
	 * Fetches one page and appends its rows. A parse error leaves rows added so far in place, with
	 * result_count still 0.
	 */
	private void loadBoardPage(String boardName, int page)
	{
		JSONObject json;
		// Stays 0 if the response cannot be parsed, which also triggers the "no results" toast.
		Integer result_count = 0;
		
		//json Array에 접근하기 위한 jsonobject객체 json으로부터 json객체를 받음
		json = JsonFetcher.fetchJson(((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_USER_HOST+((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_BOARD.replace("%@1", boardName).replace("%@2", Integer.toString(page)));
		// A failed fetch (null) takes the same path as an answer that cannot be read.
		if (json == null) json = new JSONObject();
		
		try{
			//json의 배열을 가져옴 array객체로
			JSONArray array = json.getJSONArray("libtechArrayBoardList");
			//사이즈 만큼 배열연산 (라이브러리에서 받아온 객체 데이타를 array형식에 넣음)
			for(int i=0;i<array.length();i++){
				//temp해시맵에 검색값을넣고
				HashMap<String,Object> temp = new HashMap<String, Object>();
				JSONObject arrayobject = array.getJSONObject(i);
				
				temp.put("id", arrayobject.getString("l_id"));
				temp.put("title", arrayobject.getString("l_title"));
				// The second list line shows "nickname(creation date)".
				temp.put("username", arrayobject.getString("l_user_nickname")+"("+arrayobject.getString("l_date_create")+")");
				postList.add(temp);//postList array에 집어넣음
			}
			// This is the total across all pages, not the size of this page.
			result_count = Integer.parseInt(json.get("libtechDetailsIntegerSecrchResultCount").toString());//검색된 전체 갯수
		}catch(JSONException e){
			Log.e("log_tag", "Error parsing data "+e.toString());
		}
		
		//리스트에 보여질 레이아웃을 boardlist_listview형식으로 만들어 리스트에 씌운다.

		SimpleAdapter adapter = new SimpleAdapter(this, postList, R.layout.boardlist_listview, new String[] { "title", "username" }, new int[] { R.id.item_boardtitle, R.id.item_usernickname });
		listView.setAdapter(adapter);
		
		//현재페이지가 1페이지 이면 0, 2이상 페이지이면 현재까지 읽어온 갯수 -11 (실제 출력되는값 갯수만큼 인덱스설정)
		int position;
		// Uses the field page, not the parameter. For example, 20 rows after page 2 gives position
		// 9, which keeps the view near the end of the earlier rows.
		if(this.page == 1)
			position = 0;
		else
			position = adapter.getCount() - 11;

		// The footer goes only when every row has loaded. If the counts never match exactly, it
		// stays.
		if(result_count == adapter.getCount())
			listView.removeFooterView(footerView);

		if(result_count == 0)
		{
			Toast.makeText(this, "검색된 정보가 없습니다.", Toast.LENGTH_SHORT).show();
		}
		listView.setSelection(position);
	}
	

	public void ClickHandler(View view)
	{
		helper.ClickHandler(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//activity stacking
		ElevenMain.activityStack.add(this);
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;
		//activity stacking
		
		//bundle
		Intent intent = getIntent();
		boardName = intent.getStringExtra("boardname");
		this.boardTitle = intent.getStringExtra("boardtitle");
		//레이아웃 설정
		helper.initLayout(this, boardTitle, "false");

		// ArrayList 선언
		postList = new ArrayList<HashMap<String, Object>>();//postList 생성
		// ListView 객체 추출
		this.listView = (ListView) findViewById(android.R.id.list);
		
		// footer 설정
		LayoutInflater inflater = getLayoutInflater();
		// The footer is added before loadBoardPage sets the adapter, which older ListView versions
		// require.
		footerView = inflater.inflate(R.layout.footerbutton, null, false);
		// footer 적용
		this.listView.addFooterView(footerView);
		//다음 페이지 버튼에 클릭 이벤트 설정
		Button btndown = (Button)findViewById(R.id.btn_nextpage);
		btndown.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// The page number is incremented before loading, so each click requests the
				// following page.
				page += 1;
				loadBoardPage(boardName, page);
			}
		});
		
		//게시판에 처음 진입 일 경우 처음페이지를 불러온다.
		loadBoardPage(boardName, page);
		
		//글쓰기
		SharedPreferences UserInfo = getSharedPreferences("LibtechUser", MODE_PRIVATE);
		final String usersystemlevel = UserInfo.getString("usersystemlevel", "");
		final String userName = UserInfo.getString("username", "");
		
		Button btnBoardCreate = (Button)findViewById(R.id.btnboard_create);
		// On the notice board, the create button is made visible only for system level "9". On any
		// other board it is always made visible.
		if(boardName.toLowerCase().equals("notice"))
		{
			if(usersystemlevel.equals("9"))
				btnBoardCreate.setVisibility(View.VISIBLE);
		}
		else
			btnBoardCreate.setVisibility(View.VISIBLE);
		
		btnBoardCreate.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				// An empty stored username means no login, so the login prompt is shown instead of
				// the editor.
				if(userName.equals(""))
				{
					showLoginDialog("로그인 후 사용 가능합니다.");
				}
				else
				{
					Intent intent = new Intent(BoardList.this, librarywebview.class);
					intent.putExtra("boardid", boardName);
					intent.putExtra("searchpoint", "글쓰기");
					startActivity(intent);
				}
			}
			
		});
		//글쓰기
		
		
		
		// 데이타 필터링을 가능하게 설정
		this.listView.setTextFilterEnabled(true);

		// 아이템 클릭 리스너 설정
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// 아이템이 클릭되었을 때 호출 됨.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				HashMap<String, Object> post = (HashMap<String, Object>)listView.getItemAtPosition(position);
				
				Intent intent = new Intent(BoardList.this, librarywebview.class);
				// This is the row's "l_id" value from the server.
				intent.putExtra("boardid", (String) post.get("id"));
				intent.putExtra("searchpoint", boardTitle);

				startActivity(intent);
			}
		});
		

	}
}
