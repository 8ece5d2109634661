/*
 * Shows a library web page in a WebView, choosing the address from the "searchpoint" extra of the
 * launching intent. onCreate reads the intent extras and registers the activity on
 * ElevenMain.activityStack. It then clears WebView history, cache, session cookies and webview
 * databases, builds the URL through a chain of branches and loads it. A progress dialog covers
 * loading until onPageFinished or LoadingTimeoutTask closes it; both check the shared pageLoaded
 * flag. In the "희망도서상세정보" case, checkBookTitle asks the server whether the ISBN was already
 * requested, and the save button sends a request. JavaScript alerts and confirms become native
 * dialogs, and the back key walks WebView history first.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.support.JsonFetcher;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 <ul>
 <li>파일명: librarywebview.java</li>
 <li>역할: 웹 로딩</li>
 </ul>
 **/
public class librarywebview extends Activity {
    /**
     * Created in onCreate and closed by whichever of onPageFinished or LoadingTimeoutTask runs
     * first while it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Helper instance that onCreate wires to this activity and the shared activity stack; layout
     * setup and click handling are delegated to it.
     */
    LibtechActivity userHelper = new LibtechActivity();
    /**
     * Set only in onPageFinished, so the timeout task leaves the WebView alone once a page has
     * really finished.
     */
    private boolean pageLoaded = false;

    public void ClickHandler(View v) {
        userHelper.ClickHandler(v);
    }

    WebView webView = null;

    /**
     * Must be present in the launching intent, because onCreate calls equals on it directly and a
     * null value would throw.
     */
    String searchPoint = "";

    /**
     * These book fields are copied from intent extras in onCreate and stay null when an extra is
     * absent; the save button sends them unchanged.
     */
    private String mainTitle = "";
    private String authorName = "";
    private String publisherName = "";
    private String pubDate = "";
    private String price = "";
    private String isbn = "";
    /**
     * Read only by the "원문정보" branch.
     */
    private String linkUrl = "";

    // ISBN으로 이미 신청된 도서인지 확인 (BookCheckTitle 값)
    private String checkBookTitle(String strSearch) {
        // The request template gets %@1 replaced by "Search" and %@2 by the ISBN, then the result
        // is appended to the host; the answer's "BookCheckTitle" value is returned.
        LibtechGlobal app = (LibtechGlobal) getApplicationContext();

        JSONObject json = JsonFetcher.fetchJson(app.GLOBAL_STRING_USER_HOST + app.GLOBAL_STRING_REQUEST_SEARCH.replace("%@1", "Search").replace("%@2", strSearch));
        // A failed fetch (null) takes the same path as an answer that cannot be read.
        if (json == null) json = new JSONObject();
        String BookTitle = "";
        try {
            // get throws JSONException for a missing key, so an empty object yields "" through the
            // catch; the caller reads "" as "not requested yet".
            BookTitle = json.get("BookCheckTitle").toString();
        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing data " + e.toString());
        }
        return BookTitle;
    }

    /**
     * Empty override that does not call setIntent, so getIntent keeps returning the first intent
     * and an already open page is not reloaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ElevenMain.activityStack.add(this);
        this.userHelper.currentActivity = this;
        this.userHelper.activities = ElevenMain.activityStack;

        Intent intent = getIntent();
        searchPoint = intent.getStringExtra("searchpoint");
        String boardid = intent.getStringExtra("boardid");
        String booknaviurl = intent.getStringExtra("booknaviurl");

        // 도서 신청에 필요한 항목
        this.isbn = intent.getStringExtra("ISBN");
        this.mainTitle = intent.getStringExtra("naver_maintitle");
        this.authorName = intent.getStringExtra("naverauthor");
        this.publisherName = intent.getStringExtra("naverpublishe");
        this.pubDate = intent.getStringExtra("naverpubdate");
        this.price = intent.getStringExtra("naverprice");

        this.linkUrl = intent.getStringExtra("LinkUrl");

        this.userHelper.getUserField(this, "아이디");
        this.userHelper.getUserField(this, "비밀번호");
        this.userHelper.getUserField(this, "이름");

        // The findViewById calls below depend on the content view that this call puts in place.
        this.userHelper.initLayout(this, this.searchPoint, "false");


        webView = (WebView) findViewById(R.id.LibraryWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); //javascript real window.open possible
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Each opening starts without earlier WebView state; removeSessionCookie runs before sync
        // so the removal is written out.
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearView();
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieSyncManager.sync();

        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");


        final LinearLayout RequestSaveLayout = (LinearLayout) findViewById(R.id.LayoutRequestSave);
        final TextView RequestText = (TextView) findViewById(R.id.RequestTEXT);
        final Button RequestSaveButton = (Button) findViewById(R.id.ButRequestSave);

        // Reads id, name and department, sends the request, toasts "title : result", then hides
        // the button so the same screen cannot send it twice and shows the result in its place.
        RequestSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LibtechActivity lib = new LibtechActivity();
                String strId = lib.getUserField(librarywebview.this, "아이디");
                String strName = lib.getUserField(librarywebview.this, "이름");
                String strDepartment = lib.getUserField(librarywebview.this, "부서");

                String result = lib.requestBookSave(librarywebview.this, mainTitle, authorName, publisherName, pubDate, isbn, price, strId, strName, strDepartment);
                Toast.makeText(getApplicationContext(), mainTitle + " : " + result, Toast.LENGTH_SHORT).show();

                RequestSaveLayout.setVisibility(LinearLayout.VISIBLE);
                RequestSaveButton.setVisibility(View.GONE);
                RequestText.setText(result);
            }

        });


        // URL - 보드 설정 - 텍스트 설정 ( 공지사항, FAQ, Q&A, 홍보게시판, 자유게시판 )
        String UrlString = "";
        String boardUrlString = "";
        LibtechGlobal app = (LibtechGlobal) getApplicationContext();
        String HostURL = app.GLOBAL_STRING_USER_HOST;
        String strMobileLibraryRequestShowHtml = app.GLOBAL_STRING_SHOW_HTML;
        String strNaverDetail = app.GLOBAL_STRING_NAVER_DETAIL_URL;

        // Only these board ids build a board URL, which carries the URL-encoded id and password
        // and disables zoom. For example, "notice" gives HostURL +
        // "/MBoard?n=notice&strid=…&strpass=…&app=true". The URL is used only by the final else
        // branch of the chain below.
        if (boardid != null && (boardid.equals("notice") || boardid.equals("faq")
                || boardid.equals("qna") || boardid.equals("event") || boardid.equals("free") || boardid.equals("missing") || boardid.equals("thing") || boardid.equals("data")
                || boardid.equals("lost") || boardid.equals("news") || boardid.equals("cinema") || boardid.equals("information") || boardid.equals("lose")
                || boardid.equals("mreading"))) {
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            boardUrlString = HostURL + "/MBoard?n=" + boardid
                    + "&strid=" + Uri.encode(this.userHelper.getUserField(this, "아이디"))
                    + "&strpass=" + Uri.encode(this.userHelper.getUserField(this, "비밀번호")) + "&app=true";
        }

        // Default text for the progress dialog; the "희망도서상세정보" branch replaces it with an
        // already-requested title.
        String loadingMessage = "잠시만 기다려주세요.";

        // URL 주소 설정
        if (this.searchPoint.equals("도서관홈페이지")) {
            UrlString = HostURL;

        } else if (this.searchPoint.equals("BookNavi")) {
            // 넘겨 받은 유알엘
            UrlString = booknaviurl;

        } else if (this.searchPoint.equals("네이버상세정보")) {
            // The detail template's %@ is replaced by the ISBN, so an ISBN of "123" gives HostURL
            // + template-with-123.
            UrlString = HostURL + strNaverDetail.replace("%@", this.isbn);


        } else if (this.searchPoint.equals("희망도서상세정보")) {
            UrlString = HostURL + strNaverDetail.replace("%@", this.isbn);

            // A non-empty title means the ISBN was already requested, so the button is hidden and
            // the title is shown both in the text and as the loading message. With an empty title
            // the layout still becomes visible with the button available.
            String title = checkBookTitle(this.isbn);
            boolean chkTitle = title.equals("");

            RequestSaveLayout.setVisibility(LinearLayout.VISIBLE);
            if (!chkTitle) {
                RequestSaveButton.setVisibility(LinearLayout.GONE);
                RequestText.setText(title);
                loadingMessage = title;
            }
        } else if (this.searchPoint.equals("개인정보")) {
            UrlString = "http://barcodes.example/barcode/barcode.html?id=" + this.userHelper.getUserField(this, "아이디") + "&name=" + this.userHelper.getUserField(this, "이름");

        } else if (searchPoint.equals("원문정보")) {
            File f = new File(linkUrl);
            if (f.getName().endsWith(".pdf") ||
                    f.getName().endsWith(".ppt") ||
                    f.getName().endsWith(".pptx") ||
                    f.getName().endsWith(".xls") ||
                    f.getName().endsWith(".xlsx") ||
                    f.getName().endsWith(".tif") ||
                    f.getName().endsWith(".tiff") ||
                    f.getName().endsWith(".doc") ||
                    f.getName().endsWith(".docx")) {
                // google doc viewer 활용
                UrlString = "https://docs.google.com/gview?url=" + Uri.encode(linkUrl);

            } else {
                UrlString = this.linkUrl;
            }

        } else if (this.searchPoint.equals("모바일 열람증")
                || this.searchPoint.equals("모바일 학생증")
                || this.searchPoint.equals("로그인 정보")
                || this.searchPoint.equals("모바일 이용증")) {

            // The user level is sent twice, as strUserLevel and strnote1; strnote2 comes from the
            // "LibtechUser" preferences key "userdepartname" and defaults to "".
            String strId = this.userHelper.getUserField(this, "아이디");
            String strName = this.userHelper.getUserField(this, "이름");
            String strUserLevel = this.userHelper.getUserField(this, "유저레벨");
            String strnote2 = getSharedPreferences("LibtechUser", MODE_PRIVATE).getString("userdepartname", "");

            UrlString = HostURL + "/mobilebarcode" + "?id=" + strId
                    + "&strUserLevel=" + strUserLevel + "&strnote1=" + strUserLevel
                    + "&name=" + strName
                    + "&strnote2=" + strnote2;

        } else {
            // Any other searchPoint takes the board URL, which is still "" unless boardid matched;
            // an empty URL falls through to the HTML page step.
            UrlString = boardUrlString;
        }


        // MainMenu - HTML 설정
        if (this.searchPoint.equals("도서관소개")) {
            // These branches fill the SHOW_HTML template with a document path for %@1 and clear
            // %@2. The template only takes effect when UrlString is still "", as for "도서관소개" with
            // no matching boardid.
            strMobileLibraryRequestShowHtml = strMobileLibraryRequestShowHtml.replace("%@1", "/Users/demo/M/Docs/MLibraryGuide0.html").replace("%@2", "");
        } else if (this.searchPoint.equals("도서관연혁")) {
            strMobileLibraryRequestShowHtml = strMobileLibraryRequestShowHtml.replace("%@1", "/Users/demo/M/Docs/MLibraryHistory.htm").replace("%@2", "");
        } else if (this.searchPoint.equals("이용안내")
                || this.searchPoint.equals("도서관이용안내")) {
            strMobileLibraryRequestShowHtml = strMobileLibraryRequestShowHtml.replace("%@1", "/Users/demo/M/Docs/MUserGuide.html").replace("%@2", "");
        } else if (this.searchPoint.equals("도서관 연락처")
                || this.searchPoint.equals("도서관 사람들")) {
            strMobileLibraryRequestShowHtml = strMobileLibraryRequestShowHtml.replace("%@1", "/Users/demo/M/Docs/MStaffGuide.html").replace("%@2", "");
        } else if (this.searchPoint.equals("찾아오시는길")
                || this.searchPoint.equals("오시는길")) {
            strMobileLibraryRequestShowHtml = strMobileLibraryRequestShowHtml.replace("%@1", "/Users/demo/M/Docs/MMap.htm").replace("%@2", "");
        } else if (this.searchPoint.equals("FAQ")) {
            strMobileLibraryRequestShowHtml = strMobileLibraryRequestShowHtml.replace("%@1", "/Users/demo/M/Docs/MFaq.html").replace("%@2", "");
        }

        // 도서 추천
        if (this.searchPoint.equals("추천도서")) {
            // Runs after the URL chain, so "추천도서" replaces whatever URL was chosen above.
            UrlString = HostURL + "/m#/Common/MobileHtml/?html=/Users/demo/M/Docs/Recommendation.html&navititle=추천도서";
        }


        // 지정된 URL이 없으면 HTML 페이지 표시
        if (UrlString.equals("")) {
            // When no HTML branch matched, the template is appended with its %@1 and %@2
            // placeholders still in place.
            UrlString = HostURL + strMobileLibraryRequestShowHtml;
        }

        webView.loadUrl(UrlString);


        //Set a WebChromeClient to render the javascript popup.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true means the app handles the alert. The dialog cannot be cancelled,
                // so confirm() on OK is the only way the page's script resumes.
                new AlertDialog.Builder(librarywebview.this)
                        .setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK maps to confirm() and No to cancel(), which the page's confirm() call sees as
                // true or false; with cancelling disabled, one of the two always runs.
                new AlertDialog.Builder(librarywebview.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });  //End of setting the WebChromeClient


        // One dialog is reused for every load error, so each new error overwrites the previous
        // title and message.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        // The timer fires once after 10000 ms, that is 10 seconds.
        this.progressDialog = ProgressDialog.show(this, "", loadingMessage);
        LoadingTimeoutTask loadingTimeoutTask = new LoadingTimeoutTask();
        new Timer().schedule(loadingTimeoutTask, 10000);


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished fires for later navigations too; the isShowing check limits the
                // flag and dismissal to the first finish while the dialog is up.
                if (progressDialog.isShowing()) {
                    pageLoaded = true;
                    progressDialog.dismiss();
                    webView.setEnabled(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                alertDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                // Every branch returns true, so the WebView never loads a URL itself. http and
                // https are reloaded in this same WebView, and other schemes are handed to
                // ACTION_VIEW, with a failed start leaving the current page in place.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    if (url.indexOf(".html") <= -1) {
                        url.toLowerCase().indexOf("mobilebarcode");
                    }
                    view.loadUrl(url);
                    return true;

                } else if (url.startsWith("market:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }

                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                    }

                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Runs once, 10 seconds after scheduling, on the Timer's thread: if no page has finished and
     * the dialog still shows, it dismisses the dialog and enables the WebView.
     */
    class LoadingTimeoutTask extends TimerTask { // 로딩이 끝나지 않아도 일정 시간 후 progressDialog 닫기
        @Override
        public void run() {
            if (pageLoaded == false && progressDialog.isShowing()) {
                progressDialog.dismiss();
                webView.setEnabled(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 스마트폰 하드웨어 백버튼 클릭하면 웹뷰 내부에서도 뒤로 가기가 작동되도록
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history; only when there is none does the default
        // handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
