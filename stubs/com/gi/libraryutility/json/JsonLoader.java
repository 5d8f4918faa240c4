// Stand-in for the maker's libraryutility (not served): fetches a URL over HTTP and parses the body
// as JSON, giving a JSONObject or a JSONArray.
package com.gi.libraryutility.json;

import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonLoader {
	/**
	 * The callers always pass false for cached; no cache is kept.
	 */
	public static Object load(String url, String charset, boolean cached) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(8000);
		connection.setReadTimeout(8000);
		try {
			if (connection.getResponseCode() / 100 != 2) {
				throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1;) {
				body.write(buffer, 0, read);
			}
			in.close();
			return new JSONTokener(new String(body.toByteArray(), charset)).nextValue();
		} finally {
			connection.disconnect();
		}
	}
}
