/*
 * Public mutable holder of HTML, URL, directory and script strings, each null until assigned.
 */
package com.example.bihua;

public class SimpleBHData {
	public String str_SimpleHtml = null;
	public String str_DetailUrl = null;
	public String str_ExplainHtml = null;
	public String str_CombineHtml = null;	
	public String str_LocalSwfDir = null;
	public String str_JsData = null;
}
