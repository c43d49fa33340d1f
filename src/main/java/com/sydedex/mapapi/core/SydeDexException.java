/*
 * Carries only a message text, with no cause attached.
 */
package com.sydedex.mapapi.core;

/**
 * 地图库的异常：网络、解析或服务器返回的错误。
 */
public class SydeDexException extends Exception {

	public SydeDexException(String message) {
		super(message);
	}
}
