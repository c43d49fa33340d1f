/*
 * Polls connectivity once a second until interrupted. On every poll it posts
 * BHHandlerEvent.NetworkError or NetworkCorrect to _handler, not only when the state changes.
 */
package com.ralvenex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.example.bihua.BHHandlerEvent;

public class MonitorNetworkThread extends Thread {
	
	public Handler _handler;
	private Context _context;
	
	public MonitorNetworkThread(Context context) {
		_context = context;
	}

	public void run() {
		// The loop ends only through the interrupt caught below, so the owner must interrupt the
		// thread to stop it.
		while (true) {
			
			Boolean isNetwork = isNetworkConnected();
			if (isNetwork == false) {
				if (_handler != null) {
					Message msg = _handler.obtainMessage();
					msg.what = BHHandlerEvent.NetworkError;
					_handler.sendMessage(msg);
				}
			}
			else {
				if (_handler != null) {
					Message msg = _handler.obtainMessage();
					msg.what = BHHandlerEvent.NetworkCorrect;
					_handler.sendMessage(msg);
				}
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// interrupted when the screen pauses: stop watching
				return;
			}
		}
	}

	private Boolean isNetworkConnected() {
		// Reports false when there is no context or no active network; otherwise the active
		// network's availability decides.
		if (_context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) _context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
}
