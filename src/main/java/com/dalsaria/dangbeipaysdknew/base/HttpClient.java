/*
 * Sends a form-encoded POST and reads the whole answer as UTF-8 text. Any I/O failure is logged
 * and comes back as an empty string, so callers must treat "" as failure rather than as an empty
 * reply.
 */
package com.dalsaria.dangbeipaysdknew.base;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpClient {

	/** Posts params form-encoded to url (query after '?' when given); the body of the answer, or "" when it fails. */
	public static String request(String url, String query, HashMap<String, String> params) {
		try {
			StringBuilder form = new StringBuilder();
			// Pairs are joined with '&' in HashMap order, so {a=1, b=x y} gives a=1&b=x+y. A null
			// map, key or value throws NullPointerException, which the IOException catch does not
			// handle.
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(
					TextUtils.isEmpty(query) ? url : url + "?" + query).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// setDoOutput(true) makes HttpURLConnection send a POST, and the body must be fully
			// written before getInputStream opens the answer.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// A 4xx or 5xx status makes getInputStream throw an IOException, so error answers also
			// end as "".
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			Logger.log("request " + url + " failed: " + e);
			return "";
		}
	}
}
