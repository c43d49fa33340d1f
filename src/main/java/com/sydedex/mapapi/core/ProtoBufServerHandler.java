/*
 * Base for a request that POSTs a subclass-built body to one URL and lets the subclass turn the
 * response stream into a list. The constructor joins protocol, host and path, reads the licence
 * key, then calls initParams, which runs before the subclass's own field initializers. GetData
 * connects through the proxy when one is given, writes makePostRequestBytes, then reads with
 * loadData. An IOException becomes a SydeDexException, and the connection is disconnected in every
 * case.
 */
package com.sydedex.mapapi.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;

/**
 * 以 protobuf 请求服务器的任务：把 makePostRequestBytes() 的字节 POST 到 protocol + host +
 * path（如 "http://"、"host:port"、"/path"），应答交给 loadData。
 *
 * @param <T> 查询参数
 * @param <V> 结果项
 */
public abstract class ProtoBufServerHandler<T, V> {
	protected T task;
	protected String mKey;
	protected String serverReturnCode = null;
	private Proxy proxy;
	private String url;

	public ProtoBufServerHandler(T task, Proxy proxy, String host, String path, String protocol) {
		this.task = task;
		this.proxy = proxy;
		this.url = protocol + host + path;
		// Read once here, so a licence set later is not seen by this handler.
		mKey = CoreUtil.getLicence();
		initParams(task);
	}

	protected abstract void initParams(T task);

	protected abstract String[] getRequestLines();

	protected abstract byte[] makePostRequestBytes();

	protected abstract boolean parseProtoBufResponse(byte[] responseBytes) throws SydeDexException;

	protected abstract ArrayList<V> loadData(InputStream stream) throws SydeDexException;

	/**
	 * 服务器返回码不是 "000000" 时抛出。
	 */
	protected void throwsProtoBufferSydeDexException() throws SydeDexException {
		throw new SydeDexException("服务器返回错误 - " + serverReturnCode);
	}

	public ArrayList<V> GetData() throws SydeDexException {
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			OutputStream out = conn.getOutputStream();
			out.write(makePostRequestBytes());
			out.close();
			return loadData(conn.getInputStream());
		} catch (IOException e) {
			throw new SydeDexException("IO 操作异常 - IOException");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
