// Stand-in for the speech SDK (no recognition): the listener of RecognizerDialog.
package com.iflytek.cloud.ui;

import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;

public interface RecognizerDialogListener {
	void onError(SpeechError error);

	void onResult(RecognizerResult results, boolean isLast);
}
