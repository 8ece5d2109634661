/*
 * Sets up a detailed book search screen: it joins the shared activity stack, lets the helper build
 * the layout and alert mode, and creates a progress dialog.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

public class QRCodeBookRead extends Activity {
	ProgressDialog progressDialog;
	LibtechActivity helper = new LibtechActivity();
	
	/* Activity 오버라이드 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
		/* activity 스택에 추가 */
		ElevenMain.activityStack.add(this);
		// The helper needs the current activity set before initLayout builds the screen.
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;

		/* 레이아웃 표시 */
		helper.initLayout(this, "도서 상세검색", "false");

		/* 알림 상태 표시 */
		helper.switchToVibrateMode(this, "진동");

		/* 로딩 다이얼로그 생성 */
		progressDialog = new ProgressDialog(QRCodeBookRead.this);
	}

	
}
