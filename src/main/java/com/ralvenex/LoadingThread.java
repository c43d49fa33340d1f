/*
 * Acts as a startup delay: run waits one second and then always posts
 * BHHandlerEvent.NoUpdateVersion to _handler, without comparing the stored version. getUpdataInfo
 * reads an update XML feed into an UpdataInfo, filling whichever of version, url and description
 * it finds.
 */
package com.ralvenex;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.example.bihua.BHHandlerEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class LoadingThread extends Thread {
	
	private String _currentVersion = null;
	public Handler _handler = null;
	
	public LoadingThread(String sCurrentVersion) {
		_currentVersion = sCurrentVersion;
		Log.i("versionname", _currentVersion);
	}
	
	@Override
	public void run() {

		try {
			// An interrupt cuts the wait short, but the message is still sent.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (_handler != null) {
			Message msg = _handler.obtainMessage();
			msg.what = BHHandlerEvent.NoUpdateVersion;
			_handler.sendMessage(msg);
		}
	}
	
	private UpdataInfo getUpdataInfo(){
		// Stays null if the connection or parser setup fails before the UpdataInfo is created.
		UpdataInfo _info = null;
		HttpURLConnection _conn = null;
		InputStream _stream = null;
		try {
			URL _url = new URL("http://203.0.113.5:8137/api/update/update.xml");
			_conn = (HttpURLConnection) _url.openConnection();
			// Both connect and read time out after one second, so a slow server gives up quickly.
			_conn.setConnectTimeout(1000);
			_conn.setReadTimeout(1000);
			_stream = _conn.getInputStream();
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(_stream, "utf-8");
			int type = parser.getEventType();
			_info = new UpdataInfo();
			while(type != XmlPullParser.END_DOCUMENT){
				switch(type){
				case XmlPullParser.START_TAG:
					// nextText reads the element's text, so each known tag fills its setter. Other
					// tags are ignored, and a repeated tag overwrites the earlier value.
					if ("version".equals(parser.getName())) {
						_info.setVersion(parser.nextText());
					} else if ("url".equals(parser.getName())) {
						_info.setUrl(parser.nextText());
					} else if ("description".equals(parser.getName())) {
						_info.setDescription(parser.nextText());
					}
					break;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			// return whatever has been parsed so far
		}
		finally {
			if (_conn != null) {
				_conn.disconnect();
			}
			if (_stream != null) {
				try {
					_stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return _info;
	}
}
