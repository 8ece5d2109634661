/*
 * Shared helpers for the app's screens. A screen passes itself to initLayout, which picks its
 * content layout, custom title, footer label and background from the screen's lowercased class
 * name and the library code held by LibtechGlobal, and stores the screen in currentActivity. The
 * footer ClickHandler, the option-menu handlers and the share dialog all start activities through
 * currentActivity, so initLayout or captureScreenAndShare must run first. Account data lives in
 * the "LibtechUser" preferences: saveUserPrefs writes it, and getUserInfo and getUserField read
 * one value back by a field label. The other helpers cover string utilities, package launching,
 * store-page scraping, a book-save server request and screen-size classing.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.JsonFetcher;
import app.support.SpeechSpeaker;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LibtechActivity extends Activity
{
	/**
	 * Share dialog built by captureScreenAndShare; it is kept in a field so the Exit button's
	 * listener can cancel that same instance.
	 */
	private AlertDialog dialog;
	/**
	 * Root layout used for the screen capture; it is only reassigned for the search list and
	 * search detail screens, so any other screen reuses the value left by an earlier call.
	 */
	LinearLayout layout;
	
	/**
	 * Activities that finishActivities and the EXIT confirmation close; entries are finished but
	 * never removed here.
	 */
	public ArrayList<Activity> activities = new ArrayList<Activity>();
	/**
	 * Screen that later clicks, menu items and dialogs launch from; set by initLayout and
	 * captureScreenAndShare.
	 */
	public Activity currentActivity  = null;
	
	/**
	 * URL-encodes text as UTF-8. Any exception, such as one thrown for null input, is logged and
	 * yields "" instead of propagating.
	 */
	public static String urlEncode(String text) 
	 {
		String encoded = "";
        try 
        {
            encoded = URLEncoder.encode(text, "utf-8");
        } 
        catch (Exception ex) 
        {
        	Log.d("TxtEncoder:",ex.getMessage());
        } 
        return encoded;
	 }
	
	//화면 캡쳐
    private void captureScreenAndShare(Activity activity)
    {       	
    	// Recorded so the dialog's button listeners, which run later, start their intents from
    	// this screen.
    	currentActivity = activity;  	   
    	// Lowercased local class name, e.g. "SearchList" becomes "searchlist", which the checks
    	// below compare against.
    	String str = toLowerText(activity.getLocalClassName());
    	
    	if (str.equals("searchlist"))
    	{
    		layout = (LinearLayout) activity.findViewById(R.id.layout_searchlist);
    	}
    	else if (str.equals("searchdetail"))
    	{
    		layout = (LinearLayout) activity.findViewById(R.id.layout_searchdetail);
    	}

        String mPath = "";
 
    	Bitmap bm = null;
    	
    	try 
    	{
            // The drawing cache of the root view holds the whole window as a bitmap; it stays null
            // if this step throws, and the compress call further down depends on it.
            View v1 = layout.getRootView();
            v1.setDrawingCacheEnabled(true);
            bm = v1.getDrawingCache();  
    	} 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}	
    	
        try 
        {
        	File file = new File("/sdcard/libtech");
            // Creates the folder on first use; the PNG path below is fixed, so each capture
            // overwrites the previous image.
            if(!file.isDirectory())
            {
            	file.mkdirs();
            }	
            
            mPath = "/sdcard/libtech" + "/searchimage" + ".png";
        	FileOutputStream fos = new FileOutputStream(mPath);

	        // PNG is lossless, so the quality value 100 has no effect on the output.
	        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
	        fos.close();
	        // The captured bitmap is shown as a preview inside the dialog before the user picks
	        // how to share it.
	        ImageView imageView = new ImageView(activity);
	        imageView.setImageBitmap(bm);
	        AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
		           
	        mBuilder.setTitle("")
	        .setPositiveButton("Mail", new DialogInterface.OnClickListener() 
	        {
	    		public void onClick(DialogInterface dialog,	int which) 
	    		{
	    			// Mail share: offers a chooser for an ACTION_SEND that carries the saved PNG
	    			// as EXTRA_STREAM, plus a subject and body text.
	    			Intent sendIntent = new Intent(Intent.ACTION_SEND);

	    			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			sendIntent.setType("text/plain");
	    			// setType replaces the earlier call, so the intent is sent with type
	    			// image/png.
	    			sendIntent.setType("image/png");

	    			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "도서검색정보 입니다");
	    			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + "/sdcard/libtech"+ "/searchimage" + ".png"));
	                sendIntent.putExtra(Intent.EXTRA_TEXT, "도서검색 내용을 입력하세요.");

	    			currentActivity.startActivity(Intent.createChooser(sendIntent, "How do you want to send message?"));
	    		}
	        })
	        .setNeutralButton("MMS", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            
		            // Same file path that was just written; the share only works because the write
		            // above finished before the dialog appeared.
		            Uri uri = Uri.parse("file://" + "/sdcard/libtech"+ "/searchimage" + ".png");		            
		            Intent intent = new Intent(Intent.ACTION_SEND);
		            intent.putExtra(Intent.EXTRA_STREAM, uri);
		            intent.setType("image/png");
		            currentActivity.startActivity(intent);  
		            
		        }
		    })
	        .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						LibtechActivity.this.dialog.cancel();
					}
			})
			.setView(imageView);
	        dialog = mBuilder.create();
	        dialog.show();
	         
    	} 
        catch (IOException exception) 
        {
    		 Log.d("IOException:", exception.getMessage());
    	} 
    }
     
    /**
     * Lowercases one character at a time and returns a new string of the same length; for example
     * "ElevenMain" gives "elevenmain".
     */
    private String toLowerText(String text) 
    {
        char[] arr = text.toCharArray();
        for (int i = 0; i < text.length(); i++) 
        {
            arr[i] = Character.toLowerCase(text.charAt(i));
        }
         
        return String.valueOf(arr);
    }
	
	/**
	 * Counts null, "" and whitespace-only strings such as "  " as blank.
	 */
	public static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}
	
    /**
     * Returns the characters in reverse order, for example "abc" gives "cba"; scramble relies on
     * it.
     */
    public static String reverse(String source)
    {
        return new StringBuffer(source).reverse().toString();
    }
    
	/**
	 * Footer button handler. Each case builds an intent with CLEAR_TOP and SINGLE_TOP, so an
	 * existing instance of the target screen is brought forward instead of stacked again. flag
	 * stays true only when an intent was built, so exit and unknown ids start nothing.
	 */
	public void ClickHandler(View v)
	{
		Intent intent = null;
		
		boolean flag = true;
		
		switch (v.getId())
		{			
			case R.id.btnfoter5:
				// A stored user name counts as logged in: the web view opens; otherwise the login
				// screen is shown.
				if ( !getUserField(currentActivity, "이름").equals("") )
				{
					// Closes any earlier web view screens in the list before opening a fresh one.
					finishActivities("librarywebview");
					intent = new Intent(currentActivity, librarywebview.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("searchpoint", "모바일 열람증");		
				}
				else
				{
					intent = new Intent(currentActivity, Login.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
				break;
			case R.id.btnfoter1:
				intent = new Intent(currentActivity, ElevenMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;		
			case R.id.btnfoter3:
				intent = new Intent(currentActivity, MyLibraryMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;
			case R.id.btnfoter2:
				intent = new Intent(currentActivity, SearchMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;	
			case R.id.btnfoterexit:
				flag = false;
				// Exit does not start an activity; the confirm dialog decides whether to close the
				// app.
				showConfirmDialog(currentActivity, "서비스를 종료하시겠습니까?", "EXIT");
				break;
			default:
				flag = false;
				break;
		}
		if (flag) currentActivity.startActivity(intent);
	}	

    /**
     * Finishes every listed activity whose lowercased toString text contains activityName as a
     * substring, so the name must be given in lowercase to match. Finished entries stay in the
     * list.
     */
    public void finishActivities(String activityName)
    {
    	for (int i = 0;i < activities.size();i ++)
    	{
    		if (toLowerText(activities.get(i).toString()).indexOf(activityName) >= 0)
    		{
    			activities.get(i).finish();
    		}
    	}
    }
	
	//패키지체크후 없으면 화면이동
	Intent openPackageIntent(Activity activity, String packageName, String requestURI)
	{
		// Scans installed applications for packageName. If it is missing, the returned intent
		// opens the market details page for that id; if it is present, a launch intent is returned
		// instead.
		PackageManager pacManager = activity.getPackageManager();
		List<ApplicationInfo> packages = pacManager.getInstalledApplications(PackageManager.GET_META_DATA);
	
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
		
		for(ApplicationInfo packageInfo : packages)
		{
			if (packageName.equals(packageInfo.packageName))
			{
				// Only for library code "yongin" and the "librarymagazine" request: the app is
				// opened through its libmagazine deep link with the stored id and password as
				// query values.
				if ((((LibtechGlobal) activity.getApplication()).GLOBAL_STRING_LIBRARYCODE.equals("yongin")) && requestURI.equals("librarymagazine"))
				{
					Intent magazineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("libmagazine://libmagazine?dl=YOUR_LIBMAGAZINE_KEY&id=" + getUserField(activity,"아이디") + "&pwd=" + getUserField(activity,"비밀번호")));
					magazineIntent.setPackage(packageInfo.packageName);
					return magazineIntent;
				}
				else
				{
					// Wraps the package's launch intent in a new Intent copy before returning it.
					return new Intent(pacManager.getLaunchIntentForPackage(packageInfo.packageName));
				}
			}
		}
		return intent;
	}
	
	public String getStoreVersionDate(Activity activity)
	{
		// Default returned whenever the page cannot be fetched or parsed.
		String rtnDate = "00000000";
		
		try
		{
			Element googlePlayStoreDoc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + activity.getPackageName()).get();
			if (googlePlayStoreDoc != null)
			{ 
				// Reads the text of the element with itemprop="description", removes dots, and
				// takes the 8 characters starting at the first "20". For example "Updated
				// 2015.03.12" becomes "Updated 20150312", which gives "20150312".
				Elements elements = googlePlayStoreDoc.getElementsByAttributeValue("itemprop", "description");
				// The date is cut from a local copy, so a description without one leaves "00000000".
				String description = elements.text().trim().replace(".", "");
				rtnDate = description.substring(description.indexOf("20"), description.indexOf("20") + 8);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return rtnDate;
	}

	/**
	 * Reads one value from the "LibtechUser" preferences by field label; an unknown label or an
	 * unsaved key gives "". Keys that saveUserPrefs writes but that have no label here, such as
	 * useremail or userdepartname, cannot be read through this method.
	 */
	public String getUserInfo(Context context, String showField)
	{
		String retUserInfo = "";
		SharedPreferences setting = context.getSharedPreferences("LibtechUser", Context.MODE_PRIVATE); 
		String username = setting.getString("username", "");
		String userid = setting.getString("userid", ""); 
		String userpassword = setting.getString("userpassword", ""); 
		String usersystemstatuscode = setting.getString("usersystemstatuscode", ""); 
		String userdepart = setting.getString("userdepart", ""); 
		String strLoginUserLevel = setting.getString("strLoginUserLevel", ""); 
		String usersystemlevel = setting.getString("usersystemlevel", ""); 
		String userLendStatus = setting.getString("userLendStatus", ""); 
		String userInfoAgree = setting.getString("userInfoAgree", ""); 
		String userAshCode = setting.getString("userAshCode", ""); 
		String userLendStopDate = setting.getString("userLendStopDate", ""); 

		if (showField.equals("이름")) retUserInfo = username;
		else if (showField.equals("아이디")) retUserInfo = userid;
		else if (showField.equals("비밀번호")) retUserInfo = userpassword;
		else if (showField.equals("수준")) retUserInfo = usersystemstatuscode;
		else if (showField.equals("부서")) retUserInfo = userdepart;
		else if (showField.equals("유저레벨")) retUserInfo = strLoginUserLevel;
		else if (showField.equals("시스템레벨")) retUserInfo = usersystemlevel;
		else if (showField.equals("대출불가상태")) retUserInfo = userLendStatus;
		else if (showField.equals("개인정보동의")) retUserInfo = userInfoAgree;
		else if (showField.equals("ashcode")) retUserInfo = userAshCode;
		else if (showField.equals("대출정지일")) retUserInfo = userLendStopDate;
		
		return retUserInfo;
	}
	
	/**
	 * Returns this package's versionName; if the package lookup fails, the exception text is
	 * returned instead of an empty string.
	 */
	public String getVersionName(Activity activity)
	{
		String retVersion = "";
		try 
		{ 
			retVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{ 
			retVersion = e.toString();
		} 		
		return retVersion;		
	}	
	
	/**
	 * Reverses the input, then after each character appends two random letters (odd index) or
	 * three random letters (even index) taken from a fixed letter string at a random offset from 0
	 * to 50. The result is wrapped in a fixed prefix and suffix. A 2-character input therefore
	 * gets 1+3+1+2 = 7 inner characters. Because of the random padding the output differs on every
	 * call. Null or empty input returns "".
	 */
	public String scramble(String strPass)
	{
		String cipher = "";
		String password = "";

		if (strPass != null && strPass.length() > 0)
		{
			password = reverse(strPass);

			for (int i = 0;i < password.length();i ++)
			{
				cipher = cipher + password.substring(i, i + 1);

				Random r = new Random();

				// nextInt(51) gives an offset from 0 to 50, so substring ends at 53 at most, well
				// inside the letter string.
				int value = r.nextInt(51);

				String salt = "";

				if (i % 2 != 0)
				{
					salt = cipher + "HvEDbxxKwrtyHTJLbxzuAiZdoAGnNMyVmibRHKwrtyHTJLbxzuAiZdoAGnAGnNMyVmibRHKwrtyHiZdoAGnNMyVmibRHKwrtyHTJLbxzuAiZdoAGnAGnNMyGnNMyVmibRHKwrtyHTJLbxzuAiZdoAGnAGn".substring(value, value + 2);
				}
				else
				{
					salt = cipher + "HvEDbxxKwrtyHTJLbxzuAiZdoAGnNMyVmibRHKwrtyHTJLbxzuAiZdoAGnAGnNMyVmibRHKwrtyHiZdoAGnNMyVmibRHKwrtyHTJLbxzuAiZdoAGnAGnNMyGnNMyVmibRHKwrtyHTJLbxzuAiZdoAGnAGn".substring(value, value + 3);
				}
				cipher = salt;
			}

			cipher = "AiZdoAGnNMyVmibRH" + cipher + "HvEDbxxKwrtyHTJLbxzu";
		}
		return (cipher);
	}	
	
	/**
	 * Same lookup as getUserInfo, but reads through an Activity; ClickHandler and
	 * openPackageIntent use this one.
	 */
	public String getUserField(Activity activity, String showField)
	{
		String retUserInfo = "";
		SharedPreferences setting = activity.getSharedPreferences("LibtechUser", Context.MODE_PRIVATE); 
		String username = setting.getString("username", "");
		String userid = setting.getString("userid", ""); 
		String userpassword = setting.getString("userpassword", ""); 
		String usersystemstatuscode = setting.getString("usersystemstatuscode", ""); 
		String userdepart = setting.getString("userdepart", ""); 
		String strLoginUserLevel = setting.getString("strLoginUserLevel", ""); 
		String usersystemlevel = setting.getString("usersystemlevel", ""); 
		String userLendStatus = setting.getString("userLendStatus", ""); 
		String userInfoAgree = setting.getString("userInfoAgree", ""); 
		String userAshCode = setting.getString("userAshCode", ""); 
		String userLendStopDate = setting.getString("userLendStopDate", ""); 

		if (showField.equals("이름")) retUserInfo = username;
		else if (showField.equals("아이디")) retUserInfo = userid;
		else if (showField.equals("비밀번호")) retUserInfo = userpassword;
		else if (showField.equals("수준")) retUserInfo = usersystemstatuscode;
		else if (showField.equals("부서")) retUserInfo = userdepart;
		else if (showField.equals("유저레벨")) retUserInfo = strLoginUserLevel;
		else if (showField.equals("시스템레벨")) retUserInfo = usersystemlevel;
		else if (showField.equals("대출불가상태")) retUserInfo = userLendStatus;
		else if (showField.equals("개인정보동의")) retUserInfo = userInfoAgree;
		else if (showField.equals("ashcode")) retUserInfo = userAshCode;
		else if (showField.equals("대출정지일")) retUserInfo = userLendStopDate;
		
		return retUserInfo;
	}	
	
	/**
	 * Two-button confirmation. Cancel dismisses the dialog. Confirm acts only when action is
	 * "EXIT": it finishes every listed activity and then ends the process with System.exit(0). Any
	 * other action does nothing in the positive handler.
	 */
	public void showConfirmDialog(Activity activity, String showMSG, final String action)
	{		
		CustomDialog.Builder onConfirmDialog = new CustomDialog.Builder(activity);
		
		onConfirmDialog.setTitle("알림")
			.setCentered(true)
			.setMessage(showMSG)
			.setNegativeButton("취소", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			})
			.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{					
					if (action.equals("EXIT"))
					{
						for (int j = 0; j < activities.size(); j ++)
						{
							activities.get(j).finish();
						}
						
						System.exit(0);
					}
				}
			});
		onConfirmDialog.create().show();
	}
	
	public String requestBookSave(Activity activity, String title, String author, String publisher, String pubDate, String isbn, String price, String userId, String userName, String userDepart)
	{
		String retMessage = "";
		SharedPreferences setting = activity.getSharedPreferences("LibtechUser", Context.MODE_PRIVATE); 
		String password = setting.getString("userpassword", "");
    	       
		JSONObject jsonObject = JsonFetcher.fetchJson(((LibtechGlobal) activity.getApplicationContext()).GLOBAL_STRING_USER_HOST + ((LibtechGlobal) activity.getApplicationContext()).GLOBAL_STRING_REQUEST_SAVE.replace("%@1", URLEncoder.encode(title)).replace("%@2", URLEncoder.encode(author)).replace("%@3", URLEncoder.encode(publisher)).replace("%@4", URLEncoder.encode(pubDate)).replace("%@5", URLEncoder.encode(isbn)).replace("%@6", URLEncoder.encode(price)).replace("%@7", URLEncoder.encode(userId)).replace("%@8", URLEncoder.encode(userName)).replace("%@9", URLEncoder.encode(userDepart)).replace("%@Pass", Uri.encode(password)));
		// A failed fetch (null) takes the same path as an answer that cannot be read.
		if (jsonObject == null) jsonObject = new JSONObject();

		try
		{
			// get throws JSONException when the key is missing, so an empty or failed reply
			// returns "" after logging.
			retMessage = jsonObject.get("BookSaveMessage").toString();
		}
		catch (JSONException e)
		{
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
		return retMessage;
	}
	
	/**
	 * Overwrites all fourteen user keys at once. commit writes synchronously, so a getUserField
	 * call that follows sees the new values.
	 */
	public void saveUserPrefs(Activity activity, String userID, String userPasswd, String nickName, String userDEPART, String userDEPARTNM, String userAccounturl, String usersystemlevel, String usersystemstatuscode, String strLoginUserLevel, String userEmail, String userLendStatus, String userInfoAgree, String userAshCode, String userLendStopDate)
	{
		SharedPreferences myPrefs = activity.getSharedPreferences("LibtechUser", Context.MODE_PRIVATE);   	
		SharedPreferences.Editor prefsEditor = myPrefs.edit();    
		
		prefsEditor.putString("userid", userID);
		prefsEditor.putString("userpassword", userPasswd); 
		prefsEditor.putString("username", nickName); 
		prefsEditor.putString("userdepart", userDEPART); 
		prefsEditor.putString("userdepartname", userDEPARTNM); 
		prefsEditor.putString("useraccounturl", userAccounturl); 
		prefsEditor.putString("usersystemlevel", usersystemlevel); 
		prefsEditor.putString("usersystemstatuscode", usersystemstatuscode); 
		prefsEditor.putString("strLoginUserLevel", strLoginUserLevel); 
		prefsEditor.putString("useremail", userEmail); 
		prefsEditor.putString("userLendStatus", userLendStatus); 
		prefsEditor.putString("userInfoAgree", userInfoAgree); 		
		prefsEditor.putString("userAshCode", userAshCode); 		
		prefsEditor.putString("userLendStopDate", userLendStopDate); 						
		prefsEditor.commit();	          		
	}	
	
	//공통부분 LAYOUT 부분 및 사용자 정의 공통 COMPONENT 부분
	//커스텀 타이틀 부분 및 레이아웃
	public void initLayout(Activity activity, String TitleText, String researchFlag)
	{			    
		Button btnLogoutuser = null;
		
		// Stored first because the title-to-speech call and the back button's listener below use
		// it.
		currentActivity = activity;  	   
    	String str = toLowerText(activity.getLocalClassName());
    	
    	String LibraryCode = ((LibtechGlobal) currentActivity.getApplicationContext()).GLOBAL_STRING_LIBRARYCODE;
     	
		// A window feature must be requested before setContentView. Main and start screens get no
		// title bar, and every other screen gets the custom title.
		if ( ((str.equals("elevenmain") || str.equals("startbg"))) == false )
		{
			activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);    
		}    
		else
		{
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		}
       
        //여기에서 각각의 static 레이아웃 값을 넣어준다.
    	if (str.equals("elevenmain") || str.equals("startbg"))
    	{
    		activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			String layoutID = "";
			
    		// The main layout is looked up by name per library: code "siul" resolves the layout
    		// "mainsiul", so such a layout must exist for every library code in use.
    		if (str.equals("elevenmain")) layoutID = "main" + LibraryCode;
    		else if (str.equals("startbg")) layoutID = "startbg";
    		
    		activity.setContentView(activity.getResources().getIdentifier(layoutID, "layout", activity.getPackageName()));
    	}
    	else if (str.equals("searchmain"))
    	{
    		activity.setContentView(R.layout.searchmain);
    	}
    	else if (str.equals("mylibrarymain"))
    	{
    		activity.setContentView(R.layout.mylibrarymain);
    	}
    	else if (str.equals("ebookmain"))
    	{
    		activity.setContentView(R.layout.ebookmain); 
    	}
    	else if (str.equals("boardmain"))
    	{
    		activity.setContentView(R.layout.boardmain); 
    	}    
    	else if (str.equals("audiobookmaindacl"))
    	{
    		activity.setContentView(R.layout.audiobookmaindacl); 
    	}      		    	
    	else if (str.equals("searchlist"))
    	{
    		activity.setContentView(R.layout.searchlist);      		
    	}
    	else if (str.equals("myfolder"))
    	{
    		activity.setContentView(R.layout.myfolder);      		
    	} 
    	else if (str.equals("searchdetail"))
    	{
    		activity.setContentView(R.layout.searchdetail);      		
    	}  	 
    	else if (str.equals("seatstatus") || str.equals("seatstatusdetail"))
    	{
    		activity.setContentView(R.layout.seatstatus);      		
    	}
    	else if (str.equals("adminpage"))
    	{
    		activity.setContentView(R.layout.adminpage);      		
    	}    	
    	else if (str.equals("boardlist"))
    	{
    		activity.setContentView(R.layout.boardlist); 
    	}
    	else if (str.equals("inventory"))
    	{
    		activity.setContentView(R.layout.inventory); 
    	}    	  	
    	else if (str.equals("lend"))
    	{
    		activity.setContentView(R.layout.lendlist); 
    	}  
    	else if (str.equals("reservation"))
    	{
    		activity.setContentView(R.layout.reservationlist); 
    	}  
    	else if (str.equals("librarywebview"))
    	{
    		activity.setContentView(R.layout.librarywebview); 
    	}  	
    	else if (str.equals("login"))
    	{
    		activity.setContentView(R.layout.login); 
    	}
    	else if (str.equals("logindetail"))
    	{
    		activity.setContentView(R.layout.logindetail); 
    	}   
    	else if (str.equals("requestbook"))
    	{
    		activity.setContentView(R.layout.requestbookmain); 
    	} 
    	else if (str.equals("librarymaps"))
    	{
    		activity.setContentView(R.layout.map); 
    	} 
    	else if (str.equals("libraryhelpmain"))
    	{
    		activity.setContentView(R.layout.libraryhelpmain); 
    	}
    	else if (str.equals("mypushlist"))
    	{
    		activity.setContentView(R.layout.mypushlist); 
    	}   
    	else if (str.equals("admin"))
    	{
    		activity.setContentView(R.layout.admin); 
    	}  
    	else if (str.equals("nfcbookwrite"))
    	{
    		activity.setContentView(R.layout.nfc); 
    	}  
    	else if (str.equals("nfcbookread"))
    	{
    		activity.setContentView(R.layout.nfcread); 
    	}  
    	else if (str.equals("nfcbooklend"))
    	{
    		activity.setContentView(R.layout.nfclendbooklist); 
    	}      
    	else if (str.equals("nfclendbookaction"))
    	{
    		activity.setContentView(R.layout.nfclendbookaction); 
    	}     	
    	else if (str.equals("qrcodebookread"))
    	{
    		activity.setContentView(R.layout.qrcoderead); 
    	} 
    	else if (str.equals("webdbmain"))
    	{
    		activity.setContentView(R.layout.webbbmain); 
    	}
    	else if (str.equals("libraryvisit"))
    	{
    		activity.setContentView(R.layout.libraryvisit); 
    	}
    	else if (str.equals("libraryvisitlist"))
    	{
    		activity.setContentView(R.layout.lendlist); 
    	}
    	else if (str.equals("mydocument"))
    	{
    		activity.setContentView(R.layout.mydocument); 
    	}   
    	else if (str.equals("mileage"))
    	{
    		activity.setContentView(R.layout.mileage); 
    	}   
    	else if (str.equals("mileagemylist"))
    	{
    		activity.setContentView(R.layout.mileagemylist); 
    	}     
    	else if (str.equals("mileagemain"))
    	{
    		activity.setContentView(R.layout.mileagemain); 
    	} 
    	else if (str.equals("videomainlist"))
    	{
    		activity.setContentView(R.layout.videomain); 
    	}
    	else if (str.equals("barcoderead"))
    	{
    		activity.setContentView(R.layout.barcoderead); 
    	}
    	else if (str.equals("cybermain"))
    	{
    		activity.setContentView(R.layout.cybermain); 
    	}
    	else if (str.equals("studentidcard"))
    	{
    		activity.setContentView(R.layout.studentidcard_phone); 
    	}   	    	
    	else if (str.equals("vris"))
    	{
    		activity.setContentView(R.layout.vris); 
    	} 
    	else if (str.equals("calendaractivity"))
    	{
    		activity.setContentView(R.layout.calendar);  
    	}    
    	else if (str.equals("rndsearchlist"))
    	{
    		activity.setContentView(R.layout.rnd_listview);  
    	}  
    	else if (str.equals("chimsinaudioelearning"))
    	{
    		activity.setContentView(R.layout.audio_eleanrining);  
    	}      
    	else if (str.equals("privateinfoagree"))
    	{
    		activity.setContentView(R.layout.infoagree);  
    	}          	    	
    	// setFeatureInt fills the custom title slot with custom_title_sub; this can only happen
    	// after setContentView has run above.
    	activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_sub); 

        // An empty title leaves the layout's default text, but it is still passed to the speaker
        // when TTS is on.
        if (TitleText.equals("") == false)
		{
        	TextView txtv = (TextView) activity.findViewById(R.id.defaulttext);
        	txtv.setText(TitleText); 	
		}
        
        if (((LibtechGlobal) activity.getApplicationContext()).LibraryTTSService == true)
        {
        	SpeechSpeaker speaker = new SpeechSpeaker();
        	speaker.speak(currentActivity, TitleText);
        }
		   
        //분기 BACK버튼
		Button btnBack = (Button) activity.findViewById(R.id.btnback);
		// Each title button is optional, so lookups that return null are skipped.
		if (btnBack != null)
		{
			btnBack.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					currentActivity.finish();						
				}
			});		
		}
		
		//분기 RESEARCH버튼
		Button btnRESEARCH = (Button) activity.findViewById(R.id.btnresearch);
		if (btnRESEARCH != null)
		{
			// researchFlag is compared as the text "false"; any other value leaves the button as
			// the layout defines it.
			if (researchFlag.equals("false"))
			{
				btnRESEARCH.setVisibility(View.GONE);
			}
		}	
			
		btnLogoutuser = (Button) activity.findViewById(R.id.btnlogout);
		if (btnLogoutuser != null)
		{
			// The logout button is shown only on the screen titled "개인정보"; everywhere else it
			// keeps its layout visibility.
			if (TitleText.equals("개인정보"))
			{
				btnLogoutuser.setVisibility(View.VISIBLE);  
			}			
		}		
			
		Button btnfotemyLibrary = (Button) activity.findViewById(R.id.btnfoter5);
		TextView txtMylibrary = (TextView) activity.findViewById(R.id.btnfoter5Text);
		
		// The footer label depends on the library code; codes not listed keep the layout's own
		// text.
		if (txtMylibrary != null)
		{
			if (LibraryCode.equals("yongin"))
			{
				txtMylibrary.setText("모바일 학생증");
				btnfotemyLibrary.setContentDescription("모바일 학생증");
			}
			else if (LibraryCode.equals("dwcl"))
			{
				txtMylibrary.setText("모바일 학생증");
				btnfotemyLibrary.setContentDescription("모바일 학생증");
			}		
			else if (LibraryCode.equals("siul"))
			{
				txtMylibrary.setText("모바일 이용증");
				btnfotemyLibrary.setContentDescription("모바일 학생증");
			}				
			else if (LibraryCode.equals("kaywon"))
			{
				txtMylibrary.setText("모바일 학생증");
				btnfotemyLibrary.setContentDescription("모바일 학생증");
			}					
		}
			
		// The background drawable name is a per-screen prefix plus the library code. For example,
		// login with code "yongin" gives "loginmainyongin", and the other listed screens give
		// "userbg" plus the code.
		String prefix = "";
		
    	if (str.equals("startbg"))
    	{
    		prefix = "startbg";
    	}
    	else if (str.equals("login"))
    	{
    		prefix = "loginmain";
    	}
    	else if (str.equals("logindetail"))
    	{
    		prefix = "logindetail";
    	}    	
    	else
    	{
    		prefix = "userbg";
    	}
    	
    	prefix = prefix + LibraryCode;
    	
    	//각 메인 화면의 배경 이미지를 지정한다.
        if (str.equals("elevenmain") || str.equals("startbg") || str.equals("login") || str.equals("logindetail") || str.equals("ebookmain") || str.equals("audiobookmaindacl") || str.equals("webdbmain") || str.equals("yonginwebdb") || str.equals("searchmain") || str.equals("mylibrarymain") || str.equals("cybermain") || str.equals("videomainlist") || str.equals("boardmain") || str.equals("chimsinaudioelearning"))
		{
			Resources res = activity.getResources();
			// The drawable must exist for every screen and code combination in the list, and the
			// layout must contain LinearLayout_Main.
			int id = res.getIdentifier(prefix, "drawable", activity.getPackageName());
			LinearLayout lay = (LinearLayout) activity.findViewById(R.id.LinearLayout_Main);
			lay.setBackgroundDrawable(res.getDrawable(id));
		}	
	}

	/**
	 * Stores four labels in the "MylibraryMenu" preferences under MyLibrary1 to MyLibrary4 and
	 * commits synchronously.
	 */
	public void saveMyLibraryMenu(Activity activity, String label1, String label2, String label3, String label4)
	{
		SharedPreferences myPrefs = activity.getSharedPreferences("MylibraryMenu", Context.MODE_PRIVATE);   	
		SharedPreferences.Editor prefsEditor = myPrefs.edit();

		prefsEditor.putString("MyLibrary1", label1);   		
		prefsEditor.putString("MyLibrary2", label2);   		
		prefsEditor.putString("MyLibrary3", label3);   		
		prefsEditor.putString("MyLibrary4", label4);   						
		prefsEditor.commit();	
	}
	
	/**
	 * Handles the ids that createOptionsMenu adds: 1 captures and shares the screen, 2 opens an
	 * SMS/MMS composer, and 3 offers a plain-text send chooser. Every path, unknown ids included,
	 * reports the item as handled by returning true.
	 */
	public boolean handleMenuItem(Activity activity, MenuItem item, String str)
	{
		Intent sendIntent = null;
		switch (item.getItemId()) 
		{
			case 1:
				captureScreenAndShare(activity);
				return true;		
			case 2:
				 final Intent actSendtoMessage = new Intent(Intent.ACTION_VIEW);
				 actSendtoMessage.setType("vnd.android-dir/mms-sms");
				 currentActivity.startActivity(actSendtoMessage);

				return true;
			case 3:
				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sendIntent.setType("text/plain");
				
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "?\ufffd\ubaa9?\ufffd\ub825");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "?\ufffd\uc6a9???\ufffd\ub825?\ufffd\uc138??");
	
				currentActivity.startActivity(Intent.createChooser(sendIntent, "How do you want to send message?"));
				
				return true;	
		}
		return true;
	}
	
	/**
	 * Item ids 1 to 3 must stay in step with the switch in handleMenuItem.
	 */
	public void createOptionsMenu(Menu menu)
	{		    	
    	menu.add(Menu.NONE, 1, Menu.NONE, "화면캡쳐").setIcon(android.R.drawable.ic_menu_my_calendar);
    	menu.add(Menu.NONE, 2, Menu.NONE, "SMS").setIcon(android.R.drawable.ic_menu_myplaces);
    	menu.add(Menu.NONE, 3, Menu.NONE, "Email").setIcon(android.R.drawable.ic_menu_send);    	
	}

	/**
	 * Stores four labels in the "SearchMenu" preferences under SearchMenu1 to SearchMenu4 and
	 * commits synchronously.
	 */
	public void saveSearchMenu(Activity activity, String label1, String label2, String label3, String label4) 
	{
		SharedPreferences myPrefs = activity.getSharedPreferences("SearchMenu", Context.MODE_PRIVATE);   	
		SharedPreferences.Editor prefsEditor = myPrefs.edit();

		prefsEditor.putString("SearchMenu1", label1);   		
		prefsEditor.putString("SearchMenu2", label2);   		
		prefsEditor.putString("SearchMenu3", label3);   		
		prefsEditor.putString("SearchMenu4", label4);   						
		prefsEditor.commit();	
	}
	
	public void switchToVibrateMode(Activity activity, String activityName)
	{
		AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);    	
		
    	// Acts only from normal ringer mode; a silent or vibrate ringer is left unchanged. The
    	// one-second vibration signals the change.
    	if( audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL )
    	{
    		audioManager.setRingerMode( AudioManager.RINGER_MODE_VIBRATE );
    		
    		Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
    		
    		vibrator.vibrate(1000);
    	}			
	}
	
	/**
	 * Classes the display by its height in pixels. For example, 800 gives 1, 960 gives 4 (checked
	 * apart from the 800 to 1023 range), 1280 gives 2, and anything below 800, such as 480, gives
	 * 3.
	 */
	public int getScreenSizeType(Activity activity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		int returnNum = 0;

		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int yDpi = metrics.heightPixels;

		// 800X480
		if (yDpi >= 800 && yDpi < 1024 && yDpi != 960)
		{
			returnNum = 1;
		}
		else if (yDpi == 960)
		{
			returnNum = 4;
		}
		else if (yDpi >= 1024)
		{
			returnNum = 2;
		}
		else
		{
			returnNum = 3;
		}

		return returnNum;
	}
}
