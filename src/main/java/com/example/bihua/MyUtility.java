package com.example.bihua;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches web pages for the worker threads.
 */
public class MyUtility {
	private static MyUtility _instance = null;
	private Pattern _charsetPattern = Pattern.compile("charset=([\\w-]+)");

	/**
	 * Created on first use; synchronized so two threads never build two instances.
	 */
	public static synchronized MyUtility Instance() {
		if (_instance == null) {
			_instance = new MyUtility();
		}
		return _instance;
	}

	/**
	 * Returns the response body decoded with the charset the server names (UTF-8 when it names
	 * none), or "" when the fetch fails, since the callers run their regexes on the result.
	 */
	public String request(String method, String sUrl) {
		HttpURLConnection _conn = null;
		try {
			_conn = (HttpURLConnection) new URL(sUrl).openConnection();
			_conn.setRequestMethod(method);
			// Ten-second connect and read limits; either expiry ends up as "".
			_conn.setConnectTimeout(10000);
			_conn.setReadTimeout(10000);
			InputStream _stream = _conn.getInputStream();
			ByteArrayOutputStream _out = new ByteArrayOutputStream();
			byte[] _buffer = new byte[4096];
			int n;
			// Reads to the end of the stream, where read returns -1.
			while ((n = _stream.read(_buffer)) > 0) {
				_out.write(_buffer, 0, n);
			}
			_stream.close();
			// Falls back to UTF-8 when the Content-Type header is absent or names no charset.
			String _charset = "UTF-8";
			String _type = _conn.getContentType();
			if (_type != null) {
				Matcher m = _charsetPattern.matcher(_type);
				if (m.find()) {
					// e.g. "text/html; charset=GBK" gives "GBK"; a name the runtime does not
					// support throws and yields "".
					_charset = m.group(1);
				}
			}
			return _out.toString(_charset);
		} catch (Exception e) {
			return "";
		} finally {
			// Disconnects on success and on failure alike.
			if (_conn != null) {
				_conn.disconnect();
			}
		}
	}
}
