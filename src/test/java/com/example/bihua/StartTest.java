/*
 * Launches the app through AppDriver.start and checks MainActivity's first screen. There must be
 * one pager page on ma.html, the main WebView on test.html with a showres call that starts and
 * ends with fixed stroke points, and four function entries. The resume and pause lines must appear
 * under the StatService tag in that order.
 */
package com.example.bihua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensMainActivityShowingMa() throws Exception {
		ActivityController<MainActivity> app = AppDriver.start();
		MainActivity activity = app.get();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.adv_pager);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("file:///android_asset/ma.html", shadowOf((WebView) pager.getChildAt(0)).getLastLoadedUrl());
		WebView web = (WebView) activity.findViewById(R.id.webview);
		assertEquals("file:///android_asset/test.html", shadowOf(web).getLastLoadedUrl());
		String js = AppDriver.finishLoading(activity);
		assertTrue(js.startsWith("javascript:showres('176,104-176,104-193,104-"));
		assertTrue(js.endsWith("-520,528 ')"));
		assertEquals(4, ((ListView) activity.findViewById(R.id.mylistview_function)).getAdapter().getCount());

		// Pausing adds the second line under the tag; the first came from the resume during setup.
		app.pause();
		assertEquals("onResume MainActivity", ShadowLog.getLogsForTag("StatService").get(0).msg);
		assertEquals("onPause MainActivity", ShadowLog.getLogsForTag("StatService").get(1).msg);
	}
}
