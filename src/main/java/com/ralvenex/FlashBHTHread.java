/*
 * Fetches a page, takes its first <param .../> tag and walks its quoted values in order until one
 * contains .swf. It then posts that value without its quotes to _handler as
 * BHHandlerEvent.flashbihua. Null is posted when there is no such tag or value.
 */
package com.ralvenex;

import android.os.Handler;
import android.os.Message;

import com.example.bihua.BHHandlerEvent;
import com.example.bihua.MyUtility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlashBHTHread extends Thread {
	
	private String _regParam = "<param[\\s\\S]*?/>";
	private String _regFlash = "\"[\\s\\S]*?\"";
	
	public Handler _handler;
	
	// 参数
	private String _flashUrl;
	private String _dirName;
	
	public FlashBHTHread(String sFlashUrl, String sdirName) {
		_flashUrl = sFlashUrl;
		_dirName = sdirName;
	}
		
	@Override
	public void run() {

		String sFlashHtml = MyUtility.Instance().request("GET", _flashUrl);
		Pattern _pattern = Pattern.compile(_regParam);
		Matcher _matcher = _pattern.matcher(sFlashHtml);	
		String _flashmovie = null;
		if (_matcher.find()) {
			
			String sPara = _matcher.group(0);
			
			Pattern _flashpattern = Pattern.compile(_regFlash);
			Matcher _flashmatcher = _flashpattern.matcher(sPara);
			
			while (_flashmatcher.find()) {
		
				String sFlash = _flashmatcher.group(0);
				// Each value is removed from the tag and the matcher rebuilt, so the next find
				// starts on the following quoted value.
				sPara = sPara.replace(sFlash, "");
				_flashmatcher = _flashpattern.matcher(sPara);
				if (sFlash.indexOf(".swf") >= 0) {
					int istart = sFlash.indexOf("\"");
					int iend = sFlash.lastIndexOf("\"");
					// The match opens with a quote, so istart is 0; the value "a.swf" gives iend 6
					// and substring(1, 6) yields a.swf.
					_flashmovie = sFlash.substring(istart + 1, iend - istart);
					break;
				}
			}
		}
		if (_handler != null) {
			Message msg = _handler.obtainMessage();
			msg.what = BHHandlerEvent.flashbihua;
			msg.obj = _flashmovie;
			_handler.sendMessage(msg);
		}
	}
}
