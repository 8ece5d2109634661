/*
 * Shows the login form, checks that both fields are non-blank, and sends the credentials to the
 * logon URL built from LibtechGlobal's host and GLOBAL_STRING_LOGON. On an "ok" reply it copies
 * the account fields, stores them through helper.saveUserPrefs, and asks whether to register for
 * push. Either answer calls registerPush with that choice and then opens ElevenMain. Any other
 * reply, or a null fetch, shows a toast and leaves the user on this screen.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.support.JsonFetcher;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	/**
	 * Shared screen helper; onCreate points its currentActivity and activities at this screen
	 * before anything else uses it.
	 */
	LibtechActivity helper = new LibtechActivity();
	String accountLogonStatus = "";
	String accountName = "";
	String userId = "";
	String password = "";
	String accountUrl = "";
	String accountDepart = "";
	String accountDepartName = "";
	String systemLevel = "";
	String statusCode = "";
	String ashCode = "";
	String userLevel = "";
	String userInfoAgree = "";
	String lendStatus = "";
	String gubun = "2";
	String lendEnd = "";

	public static Context appContext;
	public static Activity currentActivity;

	public void ClickHandler(View target) {
		helper.ClickHandler(target);
	}

	/*******************************************
	 * 로그인 하는 함수 파라미터로 아이디, 비밀번호가 넘어옵니다.
	 * ******************************************
	 */
	public void login(String userid, String userpass) {
		// Each credential goes through helper.scramble and then Uri.encode, so reserved characters
		// in the result are percent-encoded before they enter the query string.
		String url = ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_USER_HOST
				+ ((LibtechGlobal) getApplicationContext()).GLOBAL_STRING_LOGON.
				replace("%@1", Uri.encode(helper.scramble(userid))).
				replace("%@2", Uri.encode(helper.scramble(userpass))).
				replace("%@3",gubun);

		try {
			// 서버에서 데이터를 가지고 옵니다.
			JSONObject user = JsonFetcher.fetchJson(url);
			Toast toast;
			// 널이면 안됨!
			if (user != null) {
				// getString throws JSONException when a key is missing, and the catch below
				// rethrows it unchecked, so every required field read here must be in the reply.
				accountLogonStatus = user.getString("libtechAccountLogon");
				// 로그인이 성공하면 반환 받은 데이터들을 등록해준다.
				if (accountLogonStatus.equals("ok")) {
					accountName = user.getString("libtechAccountName");
					accountUrl = user.getString("libtechAccountUrl");
					accountDepart = user
							.getString("libtechAccountDepart");
					accountDepartName = user
							.getString("libtechAccountDepartName");
					systemLevel = user.getString("libtechAccountSystemlevel");
					statusCode = user.getString("libtechAccountStatuscode");
					userLevel = user.getString("libtechAccountUserlevel");
					// Optional fields are read only when present and not JSON null; otherwise they
					// keep their earlier value, which starts as the empty string.
					if (!user.isNull("libtechAccountLendStatus"))
						lendStatus = user
								.getString("libtechAccountLendStatus");
					userId = user.getString("libtechAccountUserid");
					// The typed password is kept, not a value from the reply, because
					// saveUserPrefs stores it with the account data.
					password = userpass;
					if (!user.isNull("libtechUserInfoAgree"))
						userInfoAgree = user.getString("libtechUserInfoAgree");
					if (!user.isNull("libtechAccountLendEnd"))
						lendEnd = user.getString("libtechAccountLendEnd");
					// 모바일 이용자 정보 유저 디폴트에 저장
					helper.saveUserPrefs
							(this
									, userId
									, password
									, accountName
									, accountDepart
									, accountDepartName
									, accountUrl
									, systemLevel
									, statusCode
									, userLevel
									, ""
									, lendStatus
									, userInfoAgree
									, ashCode
									, lendEnd);
					((LibtechGlobal) getApplicationContext()).GLOBAL_USERID = userid;
					// GLOBAL_USERID, set just above, holds the trimmed typed id, while userId
					// holds libtechAccountUserid from the reply. The two buttons do the same work
					// and differ only in the flag passed to registerPush.
					CustomDialog.Builder alert = new CustomDialog.Builder(this);
					alert.setTitle("알림");
					alert.setCentered(true);
					alert.setMessage("PUSH 서비스를 등록하시겠습니까?");
					alert.setNegativeButton("취소",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									registerPush(false);
									Toast.makeText(Login.this, accountName + "님 로그인에 성공하였습니다.", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(Login.this, ElevenMain.class);
									// NO_HISTORY keeps ElevenMain out of the back stack once the
									// user leaves it. CLEAR_TOP with SINGLE_TOP reuses an existing
									// ElevenMain in the task and clears the activities above it.
									intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(intent);
								}
							}
					).setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									registerPush(true);
									Toast.makeText(Login.this, accountName + "님 로그인에 성공하였습니다.", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(Login.this, ElevenMain.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(intent);
								}
							}
					);
					alert.create().show();
				}
				// 로그인 실패이면
				else {
					toast = Toast.makeText(this,
							"입력하신 아이디 혹은 비밀번호가 일치하지 않습니다.",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			// 서버에서 데이터를 가져오지 못했을때
			else {
				toast = Toast.makeText(this,
						"네트워크 연결상태가 좋지 않습니다.", Toast.LENGTH_SHORT);
				toast.show();
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each call builds a fresh MyFirebaseInstanceIDService; false sends an unregister request with
	 * an empty push id rather than skipping the request.
	 */
	public void registerPush(Boolean isRegister) {
		MyFirebaseInstanceIDService pushService = new MyFirebaseInstanceIDService();
		if (isRegister) {
			pushService.registerPush();
		} else {
			pushService.unregisterPush("");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ElevenMain.activityStack.add(this);
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;
		appContext = this;
		currentActivity = this;
		// This must come before the findViewById calls below, which return null unless the current
		// content view contains those ids.
		helper.initLayout(this, "로그인", "false");
		// 로그인 버튼을 클릭하면
		Button loginok = (Button) findViewById(R.id.btnloginok);
		loginok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView txtid = (TextView) findViewById(R.id.edtid);
				TextView txtpass = (TextView) findViewById(R.id.edtpassword);

				// 아이디를 지정안했으면
				if (txtid.getText().toString().trim().equals("")) {
					Toast.makeText(Login.this, "아이디를 입력해주세요.", Toast.LENGTH_SHORT)
							.show();
				}
				// 비밀번호를 지정안했으면
				else if (txtpass.getText().toString().trim().equals("")) {
					Toast.makeText(Login.this, "비밀번호를 입력해주세요.", Toast.LENGTH_SHORT)
							.show();
				}
				// 로그인 시킨다.
				else {
					login(txtid.getText().toString().trim(), txtpass.getText()
							.toString().trim());
				}
			}
		});
	}
}
