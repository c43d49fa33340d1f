/*
 * Fetches an explanation page and collects every h2 fragment up to its next <br />, with links and
 * images stripped. It then posts the joined fragments inside a styled HTML page to _handler as
 * BHHandlerEvent.explainWord.
 */
package com.ralvenex;

import android.os.Handler;
import android.os.Message;

import com.example.bihua.BHHandlerEvent;
import com.example.bihua.MyUtility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExplainThread extends Thread {

	private String _explainUrl = "";
	private String _regH2 = "<h2[\\s\\S]*?<br />";
	private String _regHerf = "<a[\\s\\S]*?</a>";
	private String _regImg = "<img[\\s\\S]*?>";
	public Handler _handler;
	
	public ExplainThread(String s_explainUrl) {
		_explainUrl = s_explainUrl;
	}
	
	@Override
	public void run() {
		
		String sResponseHtml = MyUtility.Instance().request("GET", _explainUrl);
		
		Pattern p = Pattern.compile(_regH2);
		Matcher m = p.matcher(sResponseHtml);
		String sRetExplain = "";
		while (m.find()) {

			String sH2 = m.group(0);
			// Removing the found fragment and matching afresh keeps each pass on the next
			// fragment, so the loop ends once none are left.
			sResponseHtml = m.replaceFirst("");
			m = p.matcher(sResponseHtml);
			
			Pattern p_a = Pattern.compile(_regHerf);
			Matcher m_a = p_a.matcher(sH2);
			
			if (m_a.find()) {
				sH2 = m_a.replaceAll("");
			}
			
			Pattern p_img = Pattern.compile(_regImg);
			Matcher m_img = p_img.matcher(sH2);
			
			if (m_img.find()) {
				sH2 = m_img.replaceAll("");
			}

			sRetExplain += sH2;
		}
		
		// With no matches the body is empty, but a page is still wrapped and sent.
		if (_handler != null) {
			sRetExplain = "<html><head><style>h2,strong{font-family: arial;color: #990000;}</style></head>" +
							"<body>" + sRetExplain + 
							"</body></html>";
			Message msg = _handler.obtainMessage();
			msg.what = BHHandlerEvent.explainWord;
			msg.obj = sRetExplain;
			_handler.sendMessage(msg);
		}
	}
}
