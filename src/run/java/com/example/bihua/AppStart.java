package com.example.bihua;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.CharacterSiteServer;

/**
 * The README's start command: launches the app in Robolectric against the stand-in of the
 * character sites, searches -Dword when given, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		CharacterSiteServer sites = CharacterSiteServer.startAsProxy();
		ActivityController<MainActivity> app = AppDriver.start();
		final MainActivity activity = app.get();
		// Without -Dword the app is only started and described.
		String word = System.getProperty("word", "");
		if (word.length() > 0) {
			((EditText) activity.findViewById(R.id.e_word)).setText(word);
			activity.findViewById(R.id.btn_bihua).performClick();
			// The search is done once results exist and the progress dialog is gone.
			AppDriver.await(() -> activity.ary_Simple != null && !activity.proDia.isShowing());
		}
		System.out.println("== screen ==\n" + AppDriver.describe(activity));
		app.pause().stop().destroy();
		sites.stop();
	}
}
