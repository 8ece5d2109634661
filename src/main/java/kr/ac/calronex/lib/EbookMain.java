/*
 * Shows three buttons, each of which launches an external e-book app. Each button's listener asks
 * LibtechActivity.openPackageIntent for an intent built from a package name and display label,
 * then starts it. onCreate registers the activity on the shared activity stack. It then builds the
 * layout with the title from the "StrName" extra and reads the user's id, password and name
 * through the helper.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class EbookMain extends Activity
{
	LibtechActivity helper = new LibtechActivity();
	/**
	 * These hold empty strings until onCreate reads them through helper.getUserField.
	 */
	String userId = "";
	String password = "";
	String userName = "";
	
	// 전자책 클릭 설정
	View.OnClickListener aladinListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// 전자책 앱을 여는 인텐트로 화면 전환.
			Intent intent = helper.openPackageIntent(EbookMain.this, "kr.co.aladin.elibrary", "aladin");
			// The intent comes entirely from the helper, which receives the package name and the
			// label.
			startActivity(intent);
		}
	};
	View.OnClickListener mekiaListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// 전자책 앱을 여는 인텐트로 화면 전환.
			Intent intent = helper.openPackageIntent(EbookMain.this, "org.mekia.android.ui", "mekia");
			startActivity(intent);
		}
	};
	View.OnClickListener yes24Listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// 전자책 앱을 여는 인텐트로 화면 전환.
			Intent intent = helper.openPackageIntent(EbookMain.this, "com.incube.epub", "Yes24전자책");
			startActivity(intent);
		}
	};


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
		// StrName
		String StrName = intent.getStringExtra("StrName");
		//레이아웃 설정
		helper.initLayout(this, StrName, "false");
		
		Button button1 = (Button) findViewById(R.id.BtnEbook1);
		Button button2 = (Button) findViewById(R.id.BtnEbook2);
		Button button3 = (Button) findViewById(R.id.BtnEbook3);
		
		userId = helper.getUserField(this, "아이디");
		password = helper.getUserField(this, "비밀번호");
		userName = helper.getUserField(this, "이름");
		
		// setting button text
		button1.setText("알라딘");
		button2.setText("전자책(Yes24)");
		button3.setText("웅진전자책(OPMS)");
		button1.setVisibility(View.VISIBLE);
		button2.setVisibility(View.VISIBLE);
		button3.setVisibility(View.VISIBLE);
		// The second button is wired to the listener declared third, and the third button to the
		// listener declared second, so the pairing does not follow declaration order.
		button1.setOnClickListener(aladinListener);
		button2.setOnClickListener(yes24Listener);
		button3.setOnClickListener(mekiaListener);
	}

}
