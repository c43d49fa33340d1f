// Stand-in for the speech SDK's dictation dialog (no recognition): a plain dialog that keeps
// its parameters and its listener.
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import java.util.HashMap;

public class RecognizerDialog extends Dialog {
	private final HashMap<String, String> parameters = new HashMap<String, String>();
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context) {
		super(context);
		TextView text = new TextView(context);
		text.setText("请说话");
		setContentView(text);
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}
}
