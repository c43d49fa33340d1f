// Stand-in for the speech SDK (no recognition): an error with its description.
package com.iflytek.cloud.speech;

public class SpeechError extends Exception {
	public SpeechError(String description) {
		super(description);
	}

	public String getPlainDescription(boolean withCode) {
		return getMessage();
	}
}
