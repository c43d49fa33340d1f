/*
 * Integer event codes grouped by range: 100s for content and flash results, 200s for network
 * status, 300s for update checks; each value is distinct, so codes can be matched directly.
 */
package com.example.bihua;

public class BHHandlerEvent {
	//flash更新相关信息 100-199
	public static final int simplebihua = 100;
	public static final int flashbihua = 101;
	public static final int flashdownload = 102;
	public static final int newflashdata = 103;
	public static final int explainWord = 104;
	public static final int combineword = 105;
	
	//网络错误提示 200-299
	public static final int NetworkError = 201;
	public static final int NetworkCorrect = 202;
	
	//更新相关信息 300-399
	public static final int NoUpdateVersion = 301;
	public static final int HasUpdateVersion = 302;
	public static final int UpdateError = 303;
}
