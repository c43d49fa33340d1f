// Stand-in for the speech SDK's synthesizer: the text is handed on to Android's TextToSpeech.
package com.iflytek.cloud.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public class SpeechSynthesizer {
	private final Context context;
	private TextToSpeech tts;

	private SpeechSynthesizer(Context context) {
		this.context = context;
	}

	public static SpeechSynthesizer createSynthesizer(Context context) {
		return new SpeechSynthesizer(context);
	}

	public void setParameter(String key, String value) {
	}

	/**
	 * On success the listener gets onSpeakBegin but never onCompleted, unlike the speech SDK,
	 * which reports completion.
	 */
	public void startSpeaking(final String text, final SynthesizerListener listener) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					listener.onSpeakBegin();
					tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
				} else {
					listener.onCompleted(new SpeechError("TextToSpeech " + status));
				}
			}
		});
	}
}
