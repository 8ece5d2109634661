/*
 * Drives the Login screen under Robolectric: each check builds a fresh activity, types an id and a
 * password, clicks submit, and then reads the saved user preferences, the push prompt, the toast
 * and the next started activity.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

	/**
	 * Builds a new Login through the full setup cycle on every call, so repeated calls within one
	 * test never share field state; the activity is returned so callers can reach its methods.
	 */
	Login typeAndSubmit(String id, String pass) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((TextView) login.findViewById(R.id.edtid)).setText(id);
		((TextView) login.findViewById(R.id.edtpassword)).setText(pass);
		login.findViewById(R.id.btnloginok).performClick();
		return login;
	}

	@Test
	public void rightPasswordSavesUserRegistersPushAndOpensMain() throws Exception {
		typeAndSubmit(STUDENT, STUDENT_PASS);
		// A correct login is expected to save the name and department under the LibtechUser
		// preferences.
		assertEquals("홍길동", app.getSharedPreferences("LibtechUser", 0).getString("username", ""));
		assertEquals("컴퓨터공학과", app.getSharedPreferences("LibtechUser", 0).getString("userdepartname", ""));
		assertEquals("PUSH 서비스를 등록하시겠습니까?", text(latestDialog().getWindow().getDecorView(), R.id.sb_dialog_view_text));
		clickCustom(R.id.sb_dialog_button1);
		assertEquals("홍길동님 로그인에 성공하였습니다.", toast());
		assertEquals(".ElevenMain", nextStarted().getComponent().getShortClassName());
		// The registration reaches the server asynchronously, so the id-keyed map is polled
		// instead of read once.
		waitFor(() -> server.pushRegistrations.containsKey(STUDENT));
	}

	@Test
	public void missingOrWrongCredentialsAreRefused() {
		typeAndSubmit("", "x");
		assertEquals("아이디를 입력해주세요.", toast());
		// A password made only of a space counts as missing, so whitespace-only input must hit the
		// same check as empty input.
		typeAndSubmit(STUDENT, " ");
		assertEquals("비밀번호를 입력해주세요.", toast());
		typeAndSubmit(STUDENT, "wrong");
		assertEquals("입력하신 아이디 혹은 비밀번호가 일치하지 않습니다.", toast());
		// A refused login must leave userid unwritten; the empty default is what a missing key
		// returns.
		assertEquals("", app.getSharedPreferences("LibtechUser", 0).getString("userid", ""));
	}
}
