/*
 * Runs one form POST on its own thread. run() joins the parameters into a UTF-8 form body, writes
 * it, wraps the status line and body stream in a BasicHttpResponse, and hands that to the callback
 * on this same worker thread. Any exception on the way, including one thrown by the callback,
 * instead ends in a single message to the handler.
 */
package app.support;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * POSTs the parameters form-encoded to the URL and hands the response to the callback. On failure
 * the handler gets a message whose data has result "fail".
 */
public class HttpPostThread extends Thread {

	private final String url;
	private final HashMap<Object, Object> params;
	private final ResponseHandler<String> callback;
	private final Handler handler;

	public HttpPostThread(String url, HashMap<Object, Object> params, ResponseHandler<String> callback, Handler handler) {
		this.url = url;
		this.params = params;
		this.callback = callback;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			StringBuilder form = new StringBuilder();
			// HashMap order is unspecified, so field order in the body can differ between runs.
			// Keys and values pass through String.valueOf, so a null becomes the text "null".
			// Example: {a=1, b="x y"} gives "a=1&b=x+y" or "b=x+y&a=1".
			for (Map.Entry<Object, Object> param : params.entrySet()) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, conn.getResponseCode(), conn.getResponseMessage());
			// getInputStream throws for an HTTP status of 400 or more, so such replies reach the
			// handler as "fail" rather than the callback.
			response.setEntity(new InputStreamEntity(conn.getInputStream()));
			callback.handleResponse(response);
		} catch (Exception e) {
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("result", "fail");
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
