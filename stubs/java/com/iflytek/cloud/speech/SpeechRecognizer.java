// Stand-in for the speech SDK (no recognition): it knows whether it listens; nothing is ever
// recognized.
package com.iflytek.cloud.speech;

import android.content.Context;

public class SpeechRecognizer {
	private boolean listening = false;

	public static SpeechRecognizer createRecognizer(Context context) {
		return new SpeechRecognizer();
	}

	public void setParameter(String key, String value) {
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
