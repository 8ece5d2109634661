/*
 * Sends the device's Firebase instance-ID token, or an empty one to unregister, together with the
 * saved user id to the server's /PushService endpoint. Each call starts an HttpPostThread with
 * callback and handler. callback turns the trimmed response body into a "success" or "fail"
 * result, and handler then interrupts the thread and logs the outcome.
 */
package kr.ac.calronex.lib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.support.HttpPostThread;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public class MyFirebaseInstanceIDService {

	/**
	 * Holds only the most recently started thread; handler interrupts whichever thread is stored
	 * when a message arrives.
	 */
	public HttpPostThread pushThread = null;
	LibtechActivity helper = new LibtechActivity();
	Context appContext;

	/*
 *  응답 결과를 담당하는 핸들링 해준다.
 *  */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 연결된 스레드를 멈춘다.
			pushThread.interrupt();
			Bundle bData = msg.getData();
			if (bData.getString("result").equals("success"))
				Log.e("tag", "메시지 서비스 등록 성공");
			else
				Log.e("tag", "메시지 서비스 등록 실패");
		}
	};

	private ResponseHandler<String> callback = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response) throws IOException {
			HttpEntity responseBody = response.getEntity();
			Message msg = handler.obtainMessage();
			Bundle bd = new Bundle();
			// Any body other than exactly "success" after trimming, including an empty one, is
			// reported as "fail".
			String rs = EntityUtils.toString(responseBody).trim();
			// 등록 성공
			if (rs.equals("success")) {
				bd.putString("result", "success");
			}
			// 등록 실패
			else {
				bd.putString("result", "fail");
			}

			msg.setData(bd);
			// 핸들러로 보낸다.
			handler.sendMessage(msg);
			return null;
		}
	};

	public void registerPush() {
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				// This runs only when Firebase completes the token request, so the POST starts
				// after registerPush has already returned.
				String token = task.getResult().getToken();
				appContext = LibtechGlobal.getAppContext();

				HashMap<Object, Object> parameters = new HashMap<>();
				parameters.put("pushid", token);
				parameters.put("userid", helper.getUserInfo(appContext, "아이디"));
				parameters.put("phonename", "android");
				String postUrl = ((LibtechGlobal) appContext).GLOBAL_STRING_USER_HOST + "/PushService";
				pushThread = new HttpPostThread(postUrl, parameters, callback, handler);
				// 스레드 시작
				pushThread.start();
			}
		});
	}

	public void unregisterPush(String strPushId) {
		appContext = LibtechGlobal.getAppContext();
		HashMap<Object, Object> parameters = new HashMap<>();
		parameters.put("pushid", "");
		parameters.put("userid", helper.getUserInfo(appContext, "아이디"));
		parameters.put("phonename", "android");

		String postUrl = ((LibtechGlobal) appContext).GLOBAL_STRING_USER_HOST + "/PushService";

		pushThread = new HttpPostThread(postUrl, parameters, callback, handler);

		// 스레드 시작
		pushThread.start();
	}
}
