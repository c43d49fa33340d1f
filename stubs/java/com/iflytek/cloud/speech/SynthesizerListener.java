// Stand-in for the speech SDK (no recognition): the listener of SpeechSynthesizer.
package com.iflytek.cloud.speech;

public interface SynthesizerListener {
	void onSpeakPaused();

	void onSpeakResumed();

	void onSpeakBegin();

	void onCompleted(SpeechError error);

	void onBufferProgress(int percent, int beginPos, int endPos, String info);

	void onSpeakProgress(int percent, int beginPos, int endPos);
}
