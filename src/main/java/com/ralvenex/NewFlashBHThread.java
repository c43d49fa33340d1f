/*
 * Builds the stroke page URL from the word's UTF-8 bytes as lowercase hex. It fetches that page
 * and posts it with line breaks removed to _handler as BHHandlerEvent.newflashdata.
 */
package com.ralvenex;

import android.os.Handler;
import android.os.Message;

import com.example.bihua.BHHandlerEvent;
import com.example.bihua.MyUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NewFlashBHThread extends Thread{
	
	private String _word = "";
	private String _url = "http://www.fantizi5.com/bihua/h.asp?font=";
	public Handler _handler = null;
	
	public NewFlashBHThread(String s_Word) {
		_word = s_Word;
	}
	
	public void run() {
		

		String _encodingWord = "";
		try {
			_encodingWord = URLEncoder.encode(_word, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Stripping the percent signs leaves plain hex, so "%E4%B8%AD" becomes "e4b8ad".
		_encodingWord = _encodingWord.replaceAll("%", "").toLowerCase();
		String _reqUrl = _url + _encodingWord;
		String sResponseHtml = MyUtility.Instance().request("GET", _reqUrl);
		if(_handler != null) {
			
			// Line breaks are removed only when a handler will receive the text, leaving one
			// continuous line.
			sResponseHtml = sResponseHtml.replace("\r\n", "")
					.replace("\r", "").replace("\n", "");
			
			Message msg = _handler.obtainMessage();
			msg.what = BHHandlerEvent.newflashdata;
			msg.obj = sResponseHtml;
			_handler.sendMessage(msg);
		}
	}

}
