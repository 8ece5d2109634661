/*
 * Downloads a URL's whole body within a 10-second connect limit and a 10-second read limit,
 * decodes it as UTF-8 and parses it as one JSON object.
 */
package app.support;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a URL with HTTP GET and parses the body as a JSON object.
 */
public class JsonFetcher {

	/** Returns null when the request or the parse fails; callers test for null. */
	public static JSONObject fetchJson(String url) {
		try {
			// Non-ASCII characters go out percent-encoded in UTF-8, as the device's HTTP stack sends them.
			HttpURLConnection conn = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			// A body that is empty or a JSON array fails this constructor and returns null.
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}
}
