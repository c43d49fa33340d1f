// Stand-in for the speech SDK (no recognition): it keeps its parameters and knows whether it
// listens; nothing is ever recognized.
package com.iflytek.cloud.speech;

import android.content.Context;

import java.util.HashMap;

public class SpeechRecognizer {
	private final HashMap<String, String> parameters = new HashMap<String, String>();
	private boolean listening = false;

	public static SpeechRecognizer createRecognizer(Context context) {
		return new SpeechRecognizer();
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public void startListening(RecognizerListener listener) {
		listening = true;
		listener.onBeginOfSpeech();
	}

	public boolean isListening() {
		return listening;
	}

	public void stopListening() {
		listening = false;
	}
}
