/*
 * Shows a transparent dialog that explains the phone permission, and asks for that permission when
 * the user taps its OK text. A grant, or a grant that already exists, opens ElevenMain; a refusal
 * shows a toast and closes the popup. onCreate sets the dialog field, and every outcome dismisses
 * it, so the permission methods rely on onCreate having run first.
 */
package kr.ac.calronex.lib;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

/**
 * checkSelfPermission and requestPermissions are Activity methods from API 23, the level this
 * annotation names.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionPopup extends Activity {
	LibtechActivity helper = new LibtechActivity();
	Dialog dialog;
	
	/*
	 사용자의 단말기 상태 접근 권한을 획득
	 */
	public void requestPhonePermission(){
		// Above Android Q the phone-number permission is requested, otherwise phone state. Both
		// use request code 1000, the only code onRequestPermissionsResult acts on.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
			if(checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)!=PackageManager.PERMISSION_GRANTED){
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS},1000);
				return ;
			}

		}else{
			if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED){
			    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},1000);
				return ;
			}
		}
		// Reached only when the needed permission is already granted, so no system prompt appears
		// and the main screen opens at once.
		openMainScreen();
	}

	/*
	 메인 화면 실행
	 */
	public void openMainScreen(){

		Intent i = new Intent(PermissionPopup.this,ElevenMain.class);

		startActivity(i);
		// Dismissing the dialog and finishing keeps the popup from staying behind ElevenMain on
		// the back stack.
		dialog.dismiss();
		finish();

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  /* 타이틀바 제거 */
  	requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* activity 스택에 추가 */
		ElevenMain.activityStack.add(this);
		// The helper shares the global activity stack list itself, so it sees this popup as soon
		// as it is added.
		helper.activities = ElevenMain.activityStack;

		/* 레이아웃 표시 */

		final View view = View.inflate(PermissionPopup.this, R.layout.permission_guide, null);
		TextView tv = (TextView)view.findViewById(R.id.subText);
		
		LibtechGlobal globals = (LibtechGlobal)getApplication();
		
		tv.append("- 휴대폰 설정 → 애플리케이션 관리 → " + globals.GLOBAL_STRING_LIBRARYNAME + " → 권한에서 설정 변경할 수 있습니다.");
		
		dialog = new AlertDialog.Builder(PermissionPopup.this).show();
		// The colour's alpha byte is zero, so the dialog window background is fully transparent
		// and only the inflated guide layout shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));
		dialog.setContentView(view);

		TextView okText = (TextView)view.findViewById(R.id.okTextview);
		okText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				requestPhonePermission();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

		if(requestCode==1000){
            if(requestCode==1000){
                // An empty result array, as when the prompt is interrupted, is treated the same as
                // a refusal.
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    openMainScreen();
                }else{
                    Toast.makeText(this,"필수 권한을 허용하지 않았습니다.",Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    finish();
                }
            }
        }
    }

}
