/*
 * Shows the loading layout, reads the app's version name and starts a LoadingThread with it. The
 * thread reports back through a Handler. When the thread posts NoUpdateVersion, the activity opens
 * MainActivity and finishes itself. Any other message is ignored here.
 */
package com.example.bihua;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ralvenex.LoadingThread;

/**
 * The launcher: shows the loading screen while LoadingThread checks the version, then opens
 * MainActivity.
 */
public class LoadingActivity extends Activity {

	/**
	 * Built during construction on the main thread, so handleMessage runs there even for messages
	 * posted from LoadingThread.
	 */
	private Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == BHHandlerEvent.NoUpdateVersion) {
				startActivity(new Intent(LoadingActivity.this, MainActivity.class));
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		LoadingThread _thread = new LoadingThread(versionName);
		// The handler is set before start so the thread can always reach it.
		_thread._handler = _handler;
		_thread.start();
	}
}
