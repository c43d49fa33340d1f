/*
 * Checks MainActivity's search end to end under Robolectric against CharacterSiteServer. It covers
 * the text typed in e_word, one pager page per Chinese character, the strokes passed to the main
 * WebView as a javascript:showres call, and the explanation, combination and replay entries of the
 * function list. Before each test, the server and app are started; after it, both are torn down.
 * The helpers type and click, then wait on the WebView shadow's most recent load.
 */
package com.example.bihua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.CharacterSiteServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private CharacterSiteServer sites;
	private ActivityController<MainActivity> app;
	private MainActivity activity;
	private ShadowWebView web;

	@Before
	public void start() throws Exception {
		sites = CharacterSiteServer.startAsProxy();
		app = AppDriver.start();
		activity = app.get();
		web = shadowOf((WebView) activity.findViewById(R.id.webview));
	}

	@After
	public void stop() {
		app.pause().stop().destroy();
		sites.stop();
	}

	private void search(String text) throws Exception {
		((EditText) activity.findViewById(R.id.e_word)).setText(text);
		activity.findViewById(R.id.btn_bihua).performClick();
	}

	/**
	 * finishLoading reports progress 100 and returns the last loaded URL, which is the showres
	 * call once strokes have arrived. Matching the exact string keeps an earlier character's
	 * strokes from ending the wait.
	 */
	private void awaitStrokes(final String strokes) throws Exception {
		AppDriver.await(() -> ("javascript:showres('" + strokes + "')").equals(AppDriver.finishLoading(activity)));
	}

	private String clickFunction(int position) throws Exception {
		// The previous LoadDataWithBaseURL record is compared by identity, so the wait ends only
		// on a new load, even when the new HTML equals the old.
		final ShadowWebView.LoadDataWithBaseURL before = web.getLastLoadDataWithBaseURL();
		ListView list = (ListView) activity.findViewById(R.id.mylistview_function);
		list.performItemClick(list.getChildAt(position), position, position);
		AppDriver.await(() -> web.getLastLoadDataWithBaseURL() != before);
		return web.getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void twoCharactersGiveTwoPagesAndTheFirstStrokes() throws Exception {
		// The "a" is skipped: "一a人" gives two pages, and the first character's strokes load first.
		// The search is the second line under the StatService tag, logged with the text exactly as
		// typed.
		search("一a人");
		awaitStrokes("100,400-250,398-400,396-550,398-700,400");
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.adv_pager)).getAdapter().getCount());
		assertTrue(activity.ary_Simple.get(1).str_SimpleHtml.contains(">人</h1>"));
		assertEquals("onEvent search 一a人 1", ShadowLog.getLogsForTag("StatService").get(1).msg);
	}

	@Test
	public void textWithoutChineseToasts() throws Exception {
		search("abc");
		assertEquals("请输入汉字", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Empty text gives the same toast as text with no Chinese character.
		search("");
		assertEquals("请输入汉字", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondPageExplanationCombinationsAndReplay() throws Exception {
		search("一人");
		awaitStrokes("100,400-250,398-400,396-550,398-700,400");
		((ViewPager) activity.findViewById(R.id.adv_pager)).setCurrentItem(1);
		String strokes = "400,100-380,250-330,400-250,550-150,680#410,300-480,450-560,580-680,680";
		awaitStrokes(strokes);

		// Entry 1 shows the explanation. Its HTML must contain no links or images, and the same
		// HTML is stored as that page's str_ExplainHtml.
		String explanation = clickFunction(1);
		assertTrue(explanation, explanation.contains("<h2>人</h2><strong>rén</strong> 能制造"));
		assertTrue(!explanation.contains("<a") && !explanation.contains("<img"));
		assertEquals(explanation, activity.ary_Simple.get(1).str_ExplainHtml);

		String words = clickFunction(2);
		assertTrue(words, words.contains("<td class=\"zucilefttd\">人民</td></tr><tr><td class=\"zucilefttd\">大人</td>"));

		ListView list = (ListView) activity.findViewById(R.id.mylistview_function);
		// Entry 0 replays: it reloads test.html, and the showres call that follows carries the
		// current page's strokes again.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("file:///android_asset/test.html", web.getLastLoadedUrl());
		assertEquals("javascript:showres('" + strokes + "')", AppDriver.finishLoading(activity));
	}

	@Test
	public void unknownCharacterShowsNoFlash() throws Exception {
		final String noFlash = "file:///android_asset/no_flash.html";
		// For 龙 the search ends on no_flash.html. The combination entry shows loading.html until
		// its answer returns, then no_flash.html again, and replay stays on no_flash.html.
		search("龙");
		AppDriver.await(() -> noFlash.equals(web.getLastLoadedUrl()));
		ListView list = (ListView) activity.findViewById(R.id.mylistview_function);
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("file:///android_asset/loading.html", web.getLastLoadedUrl());
		AppDriver.await(() -> noFlash.equals(web.getLastLoadedUrl()));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(noFlash, web.getLastLoadedUrl());
	}
}
