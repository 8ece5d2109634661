/*
 * Runs the library app's home screen. On creation it checks connectivity, compares the installed
 * and store versions, and wires every ImageView inside the main layout to one click handler. That
 * handler maps view ids to screens: personal pages send logged-out users to Login, boards and
 * guide pages open in librarywebview, and the QR scanner starts after a camera permission
 * round-trip. Label texts read from the layout in onCreate fill two arrays that the handler later
 * passes on as screen titles.
 */
package kr.ac.calronex.lib;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.support.NfcChecker;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.M)
public class ElevenMain extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    /**
     * Static, so every ElevenMain instance created in this process appends itself to the same
     * shared list in onCreate.
     */
    public static ArrayList<Activity> activityStack  = new ArrayList<Activity>();

    /**
     * Kept as a field so the negative button's listener can cancel the same dialog it belongs to.
     */
    private AlertDialog updateDialog;

    //프래그레스역할 대행 객체
    ProgressDialog progressDialog;

    /**
     * Filled in onCreate from the "my library" label views in the order lend history, request
     * book, reservation, my folder; onClick reads indices 0 to 3 in that same order.
     */
    private String[] myLibraryLabels;
    /**
     * Indices 0 to 2 come from the new-book, recommendation and best-book labels; an entry stays
     * null when its view is absent from the layout.
     */
    private String[] menuLabels;

    //어플리케이션의 공용메소드 사용을 위한 클래스 선언(최상위 Context .. 액티비티의 상위상황으로 어플리케이션 전체의 메소드 사용 가능)
    LibtechActivity appHelper = new LibtechActivity();

    /**
     * Read from the shared application object in onCreate; it is not consulted anywhere else in
     * this class.
     */
    private Boolean nfcAvailable = false;
    private Boolean nfcSuperviseEnabled = false;
    private Boolean nfcServiceEnabled = false;

    /**
     * Shows an update prompt only when the store version is strictly newer; equal or older
     * versions do nothing.
     */
    private void checkAppVersion()
    {
        //현재 사용하고 있는 단말앱버전
        String currentVersion = appHelper.getVersionName(this);

        //마켓에 등록되어 있는 버전
        String storeVersion = appHelper.getStoreVersionDate(this);

        //앱버전 비교
        int curVersion = Integer.parseInt(currentVersion.replace(".",""));
        // Dots are stripped and the rest is read as one integer, so "1.2.3" becomes 123. A string
        // that still holds non-digits throws NumberFormatException, which nothing here catches.
        int storeCurVersion = Integer.parseInt(storeVersion.replace(".",""));

        if(curVersion < storeCurVersion)
        {
            //앱버전이 다른경우
            TextView message = new TextView(this);

            message.setText("새로운 버전이 있습니다. 업데이트하시겠습니까?");
            message.setTextSize(18);
            message.setPadding(15, 10, 10, 10);

            AlertDialog.Builder ad = new AlertDialog.Builder(this);

            ad.setTitle("최신버전 알림").setPositiveButton("업데이트",
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    //업데이트 처리
                    Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                    // Opens the store listing for this app's own package id, so it follows
                    // whatever applicationId the build uses.
                    marketLaunch.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(marketLaunch);
                }
            })
            .setNegativeButton("취소", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // updateDialog is assigned before show(), so it is never null by the time this
                    // button can be pressed.
                    updateDialog.cancel();
                }
            })
            .setView(message);

            // The field is set before show() so the cancel listener above always finds the dialog.
            updateDialog = ad.create();
            updateDialog.show();
        }
    }

    private void showNetworkError()
    {
        // Pressing OK calls finish(), closing the home screen because no network is reachable.
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("네트워크 에러")
        .setMessage("네트워크 연결상태를 확인해 주세요.")
        .setPositiveButton("확인", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        })
        .show();
    }

    private void openBoard(String name, String searchpoint)
    {
        //알림판 접속(전용알림판 사용)
        Intent intent = new Intent(this, librarywebview.class);

        // NO_HISTORY drops the board screen from the back stack once the user leaves it; CLEAR_TOP
        // with SINGLE_TOP reuses an existing instance instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("searchpoint", searchpoint);
        intent.putExtra("boardid", name);
        startActivity(intent);
    }

    //ImageButton그룹을 반환 즉 지금 보관하고 있는 모든것들
    private View[] getChildViews(ViewGroup group)
    {
        // Only direct children are collected here; bindClickListeners handles the recursion into
        // nested groups.
        int childCount = group.getChildCount();
        View[] viewGroup = new View[childCount];

        for (int i = 0; i < childCount; i++)
        {
            viewGroup[i] = group.getChildAt(i);
        }

        return viewGroup;
    }

    //눌림이벤트 만들기 내용을 OnCreate에서 수행한다.
    private void bindClickListeners(ViewGroup group)
    {
        // Walks the layout tree depth first: every ImageView at any depth gets this activity as
        // its listener, and other non-group views are skipped.
        View[] childViews = getChildViews(group);

        for (int i = 0; i < childViews.length; i++)
        {
            View childView = childViews[i];

            if (childView instanceof ImageView)
            {
                childView.setOnClickListener(this);
            }
            else if (childView instanceof ViewGroup)
            {
                bindClickListeners((ViewGroup) childView);
            }
        }
    }

    //버튼 또는 텍스트 클릭 이벤를 받으면 처리하는 곳
    public void ClickHandler(View v)
    {
        // Hands the view to the helper's own handler and adds no logic of its own.
        appHelper.ClickHandler(v);
    }

    public void openSearchList(String searchkey, String headTitle)
    {
        Intent SearchListIntent = new Intent(this, SearchList.class);
        SearchListIntent.putExtra("searchkey", searchkey);
        SearchListIntent.putExtra("headtitle", headTitle);
        startActivity(SearchListIntent);
    }

    //스마트폰 카메라를 사용해 QR코드를 인식하는 모듈 실행함수
    public void startBarcodeScan()
    {
        // A runtime camera check; @TargetApi(M) on the class marks these API 23 calls. When
        // denied, the request code 1000 routes the answer to onRequestPermissionsResult, which
        // starts the scanner itself if access is granted.
        int permissionCheck = checkSelfPermission(Manifest.permission.CAMERA);

        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            String[] permissions = new String[] {Manifest.permission.CAMERA};
            requestPermissions(permissions,1000);
            return;
        }

        Intent BarcodeReadIntent = new Intent(this, BarCodeRead.class);
        BarcodeReadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(BarcodeReadIntent);
    }

    //도서관 홈페이지의 전용웹앱
    public void openLibraryWebView(String point)
    {
        Intent LibraryWebViewIntent = new Intent(this, librarywebview.class);

        //전용앱 실행
        LibraryWebViewIntent.putExtra("searchpoint", point);
        startActivity(LibraryWebViewIntent);
    }

    /**
     * Each id is tested in its own if rather than an else-if chain, so one tap runs every branch
     * whose id matches, which in practice is one.
     */
    @Override
    public void onClick(View v)
    {
        //도서관이용 안내
        if(v.getId() == R.id.ImgLibraryHelp1)
        {
            // The text shown under the button becomes the searchpoint extra that tells the web
            // view which page to open.
            openLibraryWebView((String)((TextView)findViewById(R.id.ImgLibraryHelp1Text)).getText());
        }

        //시설/좌석 안내
        if(v.getId() == R.id.ImgLibraryHelp2)
        {
            openLibraryWebView((String)((TextView)findViewById(R.id.ImgLibraryHelp2Text)).getText());
        }

        //대출이력
        if(v.getId() == R.id.ImgMyLibraryLendHistory)
        {
            // An empty name field is treated as logged out, so the user is sent to Login and the
            // lend history opens only once a name is stored.
            String name = appHelper.getUserField(this, "이름");

            Intent intent = null;

            if(name.equals(""))
            {
                intent = new Intent(this, Login.class);
            }
            else
            {
                intent = new Intent(this, Lend.class);
                // The label read in onCreate becomes the title extra of the target screen.
                intent.putExtra("StrName", myLibraryLabels[0]);
                intent.putExtra("lendpoint", "history");
            }

            startActivity(intent);
        }

        //신청도서
        if(v.getId() == R.id.ImgMyLibraryRequestbook)
        {
            String name = appHelper.getUserField(this, "이름");
            Intent intent = null;

            if(name.equals(""))
            {
                intent = new Intent(this, Login.class);
            }
            else
            {
                intent = new Intent(this, Requestbook.class);
                intent.putExtra("StrName", myLibraryLabels[1]);
                intent.putExtra("requestbookpoint", "rbooklist");
            }

            startActivity(intent);
        }

        //예약현황
        if(v.getId() == R.id.ImgMyLibraryReservation)
        {
            String name = appHelper.getUserField(this, "이름");
            Intent intent = null;

            if(name.equals(""))
            {
                intent = new Intent(this, Login.class);
            }
            else
            {
                intent = new Intent(this, Reservation.class);
                intent.putExtra("StrName", myLibraryLabels[2]);
            }

            startActivity(intent);
        }

        //마이폴더
        if(v.getId() == R.id.ImgMyLibraryMyfolder)
        {
            String name = appHelper.getUserField(this, "이름");

            Intent intent = null;

            if(name.equals(""))
            {
                intent = new Intent(this, Login.class);
            }
            else
            {
                intent = new Intent(this, MyFolder.class);
                intent.putExtra("StrName", myLibraryLabels[3]);
            }

            startActivity(intent);
        }

        //신간도서
        if(v.getId() == R.id.ImgNewBook)
        {
            openSearchList("신간도서", menuLabels[0]);
        }

        //큐레이션 도서
        if(v.getId() == R.id.ImgRecommendation)
        {
            openLibraryWebView("추천도서");
        }

        //인기도서
        if(v.getId() == R.id.ImgBestBook)
        {
            openSearchList("인기도서", menuLabels[2]);
        }

        //공지사향
        if(v.getId() == R.id.ImgBoard1)
        {
            openBoard("notice", "공지사항");
        }

        //QnA
        if(v.getId() == R.id.ImgBoard3)
        {
            openBoard("qna","Q&A");
        }

        //공지,안내 메세지
        if(v.getId() == R.id.pushmessage)
        {
            // The visible caption of the push message button is passed on as the list screen's
            // title.
            String name = (String)((TextView)findViewById(R.id.pushmessageText)).getText();

            Intent intent = new Intent(this, MyPushList.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("StrName", name);
            startActivity(intent);
        }

        //QR코드 스캐너 실행
        if(v.getId() == R.id.qrcodebookread)
        {
            //진동모드로 전환
            appHelper.switchToVibrateMode(this,"진동");

            //qr코드 스캐너 실행
            startBarcodeScan();
        }

        //도서관 이용안내 자료
        if(v.getId() == R.id.lifeGuideMenu)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://lib.college.example/users/kbcl/k/docs/2024_university_life.pdf"));
            startActivity(intent);
        }
        
        //전자책서비스
        if(v.getId() == R.id.ebook)
        {
            // The ebook label's text is read here but does not take part in either branch below.
            String name = (String)((TextView)findViewById(R.id.ebookText)).getText();
            String userName = appHelper.getUserField(this, "이름");

            if(userName.equals(""))
            {
                // Logged-out users get a centred notice whose OK button opens Login, instead of
                // being sent there directly as the other personal menus do.
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setTitle("알림").setCentered(true).setMessage("로그인 후 사용 가능합니다.").setPositiveButton("확인", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(ElevenMain.this, Login.class);
                        startActivity(intent);
                    }
                });

                builder.create().show();
            }
            else
            {
                // The host comes from the shared application object, so the same code follows
                // whatever server that object holds.
                String host = ((LibtechGlobal)getApplicationContext()).GLOBAL_STRING_USER_HOST;

                String Target = host + "/users/kbcl/k/go/goaladin.aspx";
                // Builds a direct-logon address on that host: the stored id and password fields
                // are URI-encoded into the query, followed by the return target and a mobile flag.
                // The whole address is then handed to an external viewer.
                String Url = host + "/Account/DirectLogon?UserId=" + Uri.encode(appHelper.getUserField(this, "아이디")) + "&UserPass=" + Uri.encode(appHelper.getUserField(this, "비밀번호")) + "&returnUrl=" + Target + "&mobile=true";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Url)));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers this instance in the shared static list before any layout work.
        activityStack.add(this);

        appHelper.currentActivity = this;
        // Runs before every findViewById call below, so those lookups see whatever layout the
        // helper sets up.
        appHelper.initLayout(this, "", "false");

        nfcSuperviseEnabled = ((LibtechGlobal)getApplicationContext()).LibraryNFCSupervise;
        nfcServiceEnabled = ((LibtechGlobal)getApplicationContext()).LibraryNFCService;

        // permitAll lifts every StrictMode thread check on the UI thread, so disk or network work
        // done by the helper calls that follow is neither flagged nor blocked.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //nfc설치여부 확인하기
        NfcChecker nfcChecker = new NfcChecker(this);
        // The result is stored in a field but is not read again anywhere in this class.
        nfcAvailable = nfcChecker.isNfcAvailable();

        LinearLayout main = (LinearLayout)findViewById(R.id.LinearLayout_Main);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int scCode = appHelper.getScreenSizeType(this);
        // Screen type 2 gets 20 dp of top padding and every other type gets 52 dp. At density 1.5,
        // for example, 52 dp gives 78.0 px, and adding 0.5 before the int cast rounds to 78.
        float paddingDp = (scCode == 2) ? 20 : 52;
        float paddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, metrics);
        int topPadding = (int)(paddingPx + 0.5f);

        LinearLayout centerView = (LinearLayout) findViewById(R.id.centerView);

        // Only screen types 0, 1 and 2 get the extra top padding; any other type keeps the
        // layout's own value.
        if(scCode == 1  || scCode == 2  ||  scCode == 0)
        {
            centerView.setPadding(0, topPadding, 0, 0);
        }

        progressDialog = new ProgressDialog(this);

        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

        //wifi
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi counts even while it is still connecting, whereas mobile below counts only when
        // fully connected; a null NetworkInfo counts as no link.
        boolean isWifiConnected = wifi != null && wifi.isConnectedOrConnecting();

        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobileDisconnected = (mobile == null) ? true : !mobile.isConnected();

        //mobile, wifi 모두 연결이 안되어 있는 경우(앱 종료)
        if( isMobileDisconnected && !isWifiConnected)
        {
            // Without a link, no click listeners are bound, so the screen stays inert until the
            // dialog closes it.
            showNetworkError();
        }
        else
        {
            //앱버전 체크
            checkAppVersion();

            //이미지버튼(ImageView) 클릭 이벤트 처리함수 호출
            bindClickListeners((LinearLayout)findViewById(R.id.LinearLayout_Main));
        }

        // The label arrays are filled after the listeners are bound. This is fine because click
        // events are only delivered once onCreate has returned.
        menuLabels = new String[4];

        TextView label1 = (TextView)findViewById(R.id.ImgNewBookText);
        if(label1 != null)
            menuLabels[0] = (String)label1.getText();

        TextView label2 = (TextView)findViewById(R.id.ImgRecommendationText);
        if(label2 != null)
            menuLabels[1] = (String)label2.getText();

        TextView label3 = (TextView)findViewById(R.id.ImgBestBookText);
        if(label3 != null)
            menuLabels[2] = (String)label3.getText();

        // The labels are also saved through the helper, so other screens can reuse the same menu
        // titles.
        appHelper.saveSearchMenu(this, menuLabels[0], menuLabels[1], menuLabels[2], menuLabels[3]);

        myLibraryLabels = new String[4];

        TextView label4 = (TextView)findViewById(R.id.ImgMyLibraryLendHistoryText);
        if(label4 != null)
            myLibraryLabels[0] = (String)label4.getText();

        TextView label5 = (TextView)findViewById(R.id.ImgMyLibraryRequestbookText);
        if(label5 != null)
            myLibraryLabels[1] = (String)label5.getText();

        TextView label6 = (TextView)findViewById(R.id.ImgMyLibraryReservationText);
        if(label6 != null)
            myLibraryLabels[2] = (String)label6.getText();

        TextView label7 = (TextView)findViewById(R.id.ImgMyLibraryMyfolderText);
        if(label7 != null)
            myLibraryLabels[3] = (String)label7.getText();

        // The four "my library" titles are saved in the same order onClick indexes them.
        appHelper.saveMyLibraryMenu(this, myLibraryLabels[0], myLibraryLabels[1], myLibraryLabels[2], myLibraryLabels[3]);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    //폰의 Back키가 일어난 경우(커스텀 메세지 전송)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //back버튼이 눌려졌을 경우
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back is consumed and routed to the helper's exit confirmation, so the key never
            // finishes the activity by itself.
            appHelper.showConfirmDialog(this, "서비스를 종료하시겠습니까?", "EXIT");

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        if (permsRequestCode == 1000)
        {
            // An empty results array, which happens when the request is interrupted, counts as a
            // refusal.
            boolean bRes = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            // Permission is checked again before launching, so the scanner starts only when the
            // system reports the grant as current.
            if (bRes && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                Intent BarcodeReadIntent = new Intent(this, BarCodeRead.class);
                BarcodeReadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(BarcodeReadIntent);
            }
            else
            {
                Toast.makeText(this, "카메라 권한을 허용하지 않아 실행할 수 없습니다.", Toast.LENGTH_SHORT).show();
                // A refusal shows a toast and then closes the home screen itself, not just the
                // scan attempt.
                finish();
            }
        }
    }
}
