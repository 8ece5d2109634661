/*
 * Entry screen for book search; every path ends by starting SearchList with searchkey and
 * headtitle extras. A typed term, a voice result or one of up to four preset buttons supplies the
 * key. Preset labels are read from the SearchMenu preferences, and a blank label hides its button.
 * The voice button is enabled only when some activity handles speech recognition.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SearchMain extends Activity implements OnClickListener{
	
	LibtechActivity helper = new LibtechActivity();
	/**
	 * Preference labels that serve as button text and as the title passed to SearchList; temp also
	 * serves as the search key.
	 */
	private String newbook = "";
	private String recommend = "";
	private String bestbook = "";
	private String temp = "";
	private EditText inputsearchText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		ElevenMain.activityStack.add(this);
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;
		
		helper.initLayout(this, "도서검색", "false");		
		
		SharedPreferences menuPrefs = getSharedPreferences("SearchMenu", MODE_PRIVATE);
		newbook = menuPrefs.getString("SearchMenu1", "");
		recommend = menuPrefs.getString("SearchMenu2", "");	
		bestbook = menuPrefs.getString("SearchMenu3", "");
		temp = menuPrefs.getString("SearchMenu4", "");
		
		inputsearchText = (EditText) findViewById(R.id.editsearchmainTxt);
		inputsearchText.setPrivateImeOptions("defaultInputmode=korean; ");
		inputsearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
					// The keyboard search action passes the text even when it is empty, unlike the
					// search button below, which checks first.
					openSearchList(inputsearchText.getText().toString(), inputsearchText.getText().toString());
				}
				return false;
			}
		});
		
		Button voiceBtn = (Button) findViewById(R.id.btnsearchmainspeak);
        // The query lists activities that can handle the speech intent; with none, the button is
        // disabled and gets no listener.
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            voiceBtn.setOnClickListener(this);
        } else {
        	voiceBtn.setEnabled(false);
        }
        
        Button searchbtn =  (Button) findViewById(R.id.btnsearchmain);
        Button newbookbtn =  (Button) findViewById(R.id.BtnSearchNewBook);
        Button bestbookbtn =  (Button) findViewById(R.id.BtnSearchBestBook);
        Button recombtn =  (Button) findViewById(R.id.BtnRecommendation);
        Button tempbtn =  (Button) findViewById(R.id.BtnSearchTemp);		
		
        // Each button shares this activity as its listener, and onClick tells them apart by view
        // id.
        searchbtn.setOnClickListener(this);	
        newbookbtn.setOnClickListener(this);	
        bestbookbtn.setOnClickListener(this);
        recombtn.setOnClickListener(this);
        tempbtn.setOnClickListener(this);
		
		// GONE removes the button from the layout, so hidden presets leave no gap.
		if (LibtechActivity.isBlank(newbook)){
			newbookbtn.setVisibility(View.GONE);
		}else{
			newbookbtn.setText(newbook);
		}
		
		if (LibtechActivity.isBlank(recommend)){
			recombtn.setVisibility(View.GONE);
		}else{
			recombtn.setText(recommend);
		}
		
		if (LibtechActivity.isBlank(bestbook)){
			bestbookbtn.setVisibility(View.GONE);
		}else{
			bestbookbtn.setText(bestbook);
		}
		
		if (LibtechActivity.isBlank(temp)){
			tempbtn.setVisibility(View.GONE);
		}else{
			tempbtn.setText(temp);
		}
		
		
		
	}//onCreate END

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	public void ClickHandler(View view) {
		helper.ClickHandler(view);
	}
	
	//openSearchList
	public void openSearchList(String searchkey, String headtitle){

		// SearchList picks its endpoint from searchkey and uses headtitle as the screen title.
		Intent intent = new Intent(SearchMain.this, SearchList.class);				
		intent.putExtra("searchkey", searchkey);	
		intent.putExtra("headtitle", headtitle);
		startActivity(intent);
	}
	
	
	public void onClick(View v) {
		String searchkey ,headtitle; 
		
		// These fixed keys are the strings SearchList.loadResults maps to configured endpoints.
		if (v.getId() == R.id.BtnSearchNewBook) {
			searchkey = "신간도서";
			headtitle = newbook;
		}else if (v.getId() == R.id.BtnSearchBestBook) {
			searchkey = "인기도서";
			headtitle = bestbook;
		}else if (v.getId() == R.id.BtnRecommendation) {
			searchkey = "추천도서";
			headtitle = recommend;
		}else if (v.getId() == R.id.BtnSearchTemp) { 			
			// The temp label itself is the search key, so it reaches a fixed endpoint only if it
			// matches one of the category strings, and otherwise runs a general search.
			openSearchList(temp, temp);
			return;
		}else if (v.getId() == R.id.btnsearchmain) {
			// Only an exactly empty string is rejected; text made of spaces passes through.
			if (inputsearchText.getText().toString().equals("")) {
				Toast.makeText(SearchMain.this, "검색어를 입력해주세요", Toast.LENGTH_SHORT).show();
				return;
			} else {
				searchkey = inputsearchText.getText().toString();
				headtitle = inputsearchText.getText().toString();
			}
		}else if (v.getId() == R.id.btnsearchmainspeak) {
			startVoiceRecognition();
			return;
		}else{
			// Clicks from any other view are ignored.
			return;
		}		
		
		openSearchList(searchkey, headtitle);
		
	}

	//Voice recognition
    private void startVoiceRecognition() {
        try {
        	 Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
             intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
             startActivityForResult(intent, 1234);
         } catch (ActivityNotFoundException a) {
             Toast.makeText(SearchMain.this, "Activity Not Found", Toast.LENGTH_LONG).show();
         }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234 matches startVoiceRecognition. The best-ranked phrase becomes both key and title;
        // super is called only on this branch.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
        	ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        	String sKey = thingsYouSaid.get(0);
        	openSearchList(sKey,sKey);
			super.onActivityResult(requestCode, resultCode, data);
        }
    }
		
}
