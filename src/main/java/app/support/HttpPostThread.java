package app.support;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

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
		// Plain sockets only: the platform's own legacy org.apache.http classes break the client's
		// default TLS set-up.
		BasicHttpClientConnectionManager connections = new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(connections).build()) {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			for (Map.Entry<Object, Object> param : params.entrySet()) {
				form.add(new BasicNameValuePair(String.valueOf(param.getKey()), String.valueOf(param.getValue())));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			client.execute(post, callback);
		} catch (Exception e) {
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("result", "fail");
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}
}
