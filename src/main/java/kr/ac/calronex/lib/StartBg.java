/*
 * Acts as the launch screen. On a device that DeviceCheck reports as blocked, it shows a dialog
 * whose button closes the activity. Otherwise it reports the start to the server's appstart
 * endpoint, opens ElevenMain and finishes itself, so back does not return here.
 */
package kr.ac.calronex.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

import app.support.DeviceCheck;
import app.support.JsonFetcher;

@TargetApi(Build.VERSION_CODES.M)
public class StartBg extends Activity {

    public void launchMain() {
        LibtechGlobal globalVar = (LibtechGlobal) getApplication();
        String url = globalVar.GLOBAL_STRING_USER_HOST + "/appstart?strahscode=&strmobile=";
        // Report the app start to the server; failures are ignored
        try {
            JsonFetcher.fetchJson(url);
        } catch (Exception e) {
        }
        // Finishing right after startActivity removes this screen from the back stack.
        startActivity(new Intent(this, ElevenMain.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LibtechActivity().initLayout(this, "", "false");
        // permitAll lifts the thread policy checks before launchMain runs, because its fetch runs
        // synchronously on the UI thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        if (DeviceCheck.isBlocked()) {
            // The Builder leaves this dialog non-cancelable, so the only way out is the button,
            // which finishes the activity. The return below skips launchMain.
            CustomDialog.Builder blockedDevice = new CustomDialog.Builder(this);
            blockedDevice.setTitle("해당 기기에서는 앱을 실행할 수 없습니다.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StartBg.this.finish();
                }
            });
            blockedDevice.create().show();
            return;
        }
        launchMain();
    }
}
