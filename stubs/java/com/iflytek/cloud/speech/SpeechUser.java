// Stand-in for the speech SDK's sign-in (a sign-in service is not rebuilt): login does nothing
// and never answers.
package com.iflytek.cloud.speech;

import android.content.Context;

public class SpeechUser {
	private static final SpeechUser user = new SpeechUser();

	public static SpeechUser getUser() {
		return user;
	}

	public boolean login(Context context, String name, String password, String params,
			SpeechListener listener) {
		return false;
	}
}
