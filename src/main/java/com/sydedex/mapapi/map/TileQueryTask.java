/*
 * Builds the tile URL from the request key, the bitmap-or-label choice and the URL-encoded API
 * key, then fetches the body and passes it to the layer's TileLoader. Data the layer accepted is
 * also written to disk when the layer keeps a cache. With no layer, or with a status other than
 * 200, nothing is applied and the result is false. IO failures become SydeDexException.
 */
package com.sydedex.mapapi.map;

import com.sydedex.mapapi.core.ByteUtil;
import com.sydedex.mapapi.core.SydeDexException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches one request's tile data from the tile server: serverUrl?x=&y=&z=&t=b (bitmap) or t=l
 * (labels).
 */
class TileQueryTask {
	private final TileRequest request;
	private final Proxy proxy;
	private final String apiKey;
	private final String userAgent;
	private final String serverUrl;
	private boolean flag = true;
	private LabelLayer layer = null;

	TileQueryTask(TileRequest request, Proxy proxy, String apiKey, String userAgent, String serverUrl) {
		this.request = request;
		this.proxy = proxy;
		this.apiKey = apiKey;
		this.userAgent = userAgent;
		this.serverUrl = serverUrl;
	}

	void setFlag(boolean flag) {
		this.flag = flag;
	}

	void setLayer(LabelLayer layer) {
		this.layer = layer;
	}

	/** True when the data reached the layer's cache. */
	Boolean GetData() throws SydeDexException {
		if (layer == null) {
			return Boolean.FALSE;
		}
		// The key is "x-y-zoom", so "5-3-4" yields x=5, y=3, z=4.
		String[] xyz = request.key().split("-");
		HttpURLConnection conn = null;
		byte[] data;
		try {
			URL url = new URL(serverUrl + "?x=" + xyz[0] + "&y=" + xyz[1] + "&z=" + xyz[2] + "&t=" + (flag ? "b" : "l")
					+ "&key=" + URLEncoder.encode(apiKey == null ? "" : apiKey, "UTF-8"));
			conn = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return Boolean.FALSE;
			}
			data = ByteUtil.readStream(conn.getInputStream());
		} catch (IOException e) {
			throw new SydeDexException("IO 操作异常 - IOException");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Applied only after the connection is released; saving follows a successful apply, so a
		// rejected body is never written to disk.
		boolean done = layer.tileLoader.apply(request, data);
		if (done && layer.boSaveCach) {
			layer.tileLoader.save(request, data);
		}
		return Boolean.valueOf(done);
	}
}
