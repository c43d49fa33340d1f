package com.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The function list of the main layout.
 */
public class MyListView extends ListView {

	/**
	 * Only the constructor that layout inflation uses is provided.
	 */
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
