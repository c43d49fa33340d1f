// Stand-in for the speech SDK (no recognition): the listener of SpeechRecognizer.
package com.iflytek.cloud.speech;

public interface RecognizerListener {
	void onVolumeChanged(int volume);

	void onBeginOfSpeech();

	void onError(SpeechError error);

	void onEndOfSpeech();

	void onEvent(int eventType, int arg1, int arg2, String msg);

	void onResult(RecognizerResult results, boolean isLast);
}
