/*
 * Looks up word combinations for one character on a background thread. It URL-encodes the word,
 * fetches the lookup page and cuts out the first zucitab div. It then splits that div's table
 * cells one per row and posts the wrapped HTML to _handler as BHHandlerEvent.combineword. An empty
 * string is posted when no div is found.
 */
package com.ralvenex;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.example.bihua.BHHandlerEvent;
import com.example.bihua.MyUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CombineThread extends Thread {
	
	private String _word = "";
	private String _regDiv = "<div class=\"zucitab[\\s\\S]*?/div>";
	private String _regTD = "/td>[\\s\\S]*?<td";
	public Handler _handler;
	
	public CombineThread(String sWord) {
		_word = sWord;
	}

	@Override
	public void run() {

		String _encodingWord = "";
		// If encoding fails, the word stays empty and the query is sent with no font value.
		try {
			_encodingWord = URLEncoder.encode(_word, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String sUrl = "http://www.fantizi5.com/zuci/cha.asp?font="+ _encodingWord;
		String sResponseHtml = MyUtility.Instance().request("GET", sUrl);
		
		Pattern p = Pattern.compile(_regDiv);
		Matcher m = p.matcher(sResponseHtml);
		String sRet = "";
		if (m.find()) {
			sRet = m.group(0);
		}
		
		Pattern _tdPatten = Pattern.compile(_regTD);
		Matcher _tdMatcher = _tdPatten.matcher(sRet);
		// Each gap between cells becomes a row break, so "<td>a</td><td>b</td>" turns into
		// "<td>a</td></tr><tr><td>b</td>".
		if (_tdMatcher.find()) {
			sRet = _tdMatcher.replaceAll("/td></tr><tr><td");
		}
		
		String sRetHtml = "<html><head><style>.zucilefttd{font-family: arial;color: #990000;}</style></head>"
					+ "<body>"
					+ sRet		
					+ "</body></html>";
		if (TextUtils.isEmpty(sRet)) {
			sRetHtml = "";
		}
		
		
		if (_handler != null) {
			Message msg = _handler.obtainMessage();
			msg.what = BHHandlerEvent.combineword;
			msg.obj = sRetHtml;
			_handler.sendMessage(msg);
		}
	}
}
