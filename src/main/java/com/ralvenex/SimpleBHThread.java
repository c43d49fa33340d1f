/*
 * Produces a list of SimpleBHData and posts it under BHHandlerEvent.simplebihua. run wraps each
 * word in _aryWords in a small HTML page showing it as a large heading. runOld instead fetches
 * _searchUrl and cuts each table out of the result, keeping its detail link and reshaping its
 * cells.
 */
package com.ralvenex;

import android.os.Handler;
import android.os.Message;

import com.example.bihua.BHHandlerEvent;
import com.example.bihua.MyUtility;
import com.example.bihua.SimpleBHData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleBHThread extends Thread { 
	
	private String _regTable = "<table[\\s\\S]*?</table>";
	private String _regadetail = "<a[\\s\\S]*?</a>";
	private String _regWidth = "width=\"[\\s\\S]*?\"";
	private String _regTD = "/td>[\\s\\S]*?<td";
	
	public Handler _handler = null;
	
	private String _searchUrl;
	private ArrayList<String> _aryWords = null;
	
	public SimpleBHThread(String searchUrl, ArrayList<String> aryWords) {
		_searchUrl = searchUrl;
		_aryWords = aryWords;
	}
	
	@Override
	public void run() {

		List<SimpleBHData> ary_Simple = new ArrayList<SimpleBHData>();
		// A null word list still posts an empty list.
		if (_aryWords != null) {
			for (int i=0;i<_aryWords.size();i++) {
				SimpleBHData data = new SimpleBHData();
				// The word is passed as an argument, so a percent sign in it is printed as-is
				// rather than read as a format code.
				String sHtml = String.format("<html><body bgcolor=\"#F5F5F5\"><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#F5F5F5\" align=\"center\">"
						+ "<tr>"
						+ "<td>"
						+ "<table border=\"0\" cellpadding=\"8\" cellspacing=\"1\" bgcolor=\"#F5F5F5\">"
						+ "<tr>"
						+ "<td bgcolor=\"#F5F5F5\" align=\"center\">"
						+ "<h1 style=\"font-size: 54px;font-weight: bold;color:#ff6500;\">%s</h1>"
						+ "</td>"
						+ "</tr>"
						+ "</table>"
						+ "</body></html>", _aryWords.get(i).toString());
				data.str_SimpleHtml = sHtml;
				ary_Simple.add(data);
			}
		}
			
		if (_handler != null) {
			Message msg = _handler.obtainMessage();
			msg.what = BHHandlerEvent.simplebihua;
			msg.obj = ary_Simple;
			_handler.sendMessage(msg);
		}
	}
	
	public void runOld() {
		String sResponseHtml = MyUtility.Instance().request("GET", _searchUrl);
		
		// 提取所有的table
		Pattern p = Pattern.compile(_regTable);
		Matcher m = p.matcher(sResponseHtml);
		List<SimpleBHData> ary_Simple = new ArrayList<SimpleBHData>();
		while (m.find()) {

			String sTable = m.group(0);
			// Each table is removed and the matcher rebuilt, so the loop advances through the
			// tables until none remain.
			sResponseHtml = m.replaceFirst("");
			m = p.matcher(sResponseHtml);
			
			// 获取详解url
			Pattern adetail = Pattern.compile(_regadetail);
			Matcher am = adetail.matcher(sTable);
			
			// Tables without a link are skipped, and only the first link in a table is used.
			if (am.find()) {
				
				String slink = am.group(0);
				sTable = sTable.replace(slink, "");
				
				// The href is the text between the first two quotes, so <a href="/x.html"> gives
				// /x.html. Without quotes, the whole anchor text is kept.
				int i_linkStart = slink.indexOf("\"");
				if (i_linkStart >= 0) {
					slink = slink.substring(i_linkStart + 1);
					int i_linkEnd = slink.indexOf("\"");
					if (i_linkEnd >= 0) {
						slink = slink.substring(0, i_linkEnd);
					}
				}
				
				String sSimpleHtml = sTable;
				String detail_Url = "http://bihua.51240.com" + slink;
				
				// add data
				SimpleBHData data = new SimpleBHData();
				data.str_DetailUrl = detail_Url;
				
				Pattern _widthPattern = Pattern.compile(_regWidth);
				Matcher _widthMatch = _widthPattern.matcher(sSimpleHtml);
				// Width attributes are dropped from every tag in the table.
				if (_widthMatch.find()) {
					sSimpleHtml = _widthMatch.replaceAll("");
				}
				
				Pattern _tdPatten = Pattern.compile(_regTD);
				Matcher _tdMatcher = _tdPatten.matcher(sSimpleHtml);
				// Turning the gaps between cells into row breaks stacks the cells vertically.
				if (_tdMatcher.find()) {
					sSimpleHtml = _tdMatcher.replaceAll("/td></tr><tr><td");
				}
				
				data.str_SimpleHtml = sSimpleHtml;
				ary_Simple.add(data);
			}
		}
		
		if (_handler != null) {
			Message msg = _handler.obtainMessage();
			msg.what = BHHandlerEvent.simplebihua;
			msg.obj = ary_Simple;
			_handler.sendMessage(msg);
		}
	}
}
