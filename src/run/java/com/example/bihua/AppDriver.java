package com.example.bihua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowWebView;

/**
 * Drives the app in Robolectric as a user and the platform would: it starts it from the launcher,
 * lets the main looper run while the worker threads answer, and reads what the screen shows.
 */
public class AppDriver {

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds; the device's clock
	 * moves on with the real one.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		long last = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			// Moves the looper on by the real time passed since the last round, so delayed
			// messages fall due as on a device. The first round idles for 0 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the condition did not hold in time");
			}
			// Gives the worker threads real time to answer before the next round.
			Thread.sleep(20);
		}
	}

	/** LoadingActivity, the launcher, up to the MainActivity it opens. */
	public static ActivityController<MainActivity> start() throws Exception {
		final ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
		// The launcher finishes itself once it has started MainActivity.
		await(() -> loading.get().isFinishing());
		Intent next = shadowOf(loading.get()).getNextStartedActivity();
		// The launcher is torn down before MainActivity is built, as the platform would after it
		// finished.
		loading.pause().stop().destroy();
		// MainActivity gets the launcher's own intent, so whatever it carries still arrives.
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	/** The texts a view draws, in order. */
	public static List<String> drawnTexts(View view) {
		Canvas canvas = new Canvas();
		// The shadow canvas records each text call rather than pixels.
		view.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			texts.add(drawn.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	/**
	 * Weak keys let the frames of views no longer used be collected.
	 */
	private static final Map<View, List<String>> frames = new WeakHashMap<View, List<String>>();

	/** Puts the view, at the given size, in a window of its own. */
	public static void show(View view, int width, int height) {
		Robolectric.buildActivity(Activity.class).setup().get()
				.setContentView(view, new ViewGroup.LayoutParams(width, height));
	}

	/**
	 * The texts of the view's last frame. Robolectric's windows draw nothing, so this draws the
	 * view as its window would: first, and then again only once it was invalidated.
	 */
	public static List<String> frame(View view) {
		// Redraws only after an invalidate; otherwise it returns the same list object, which
		// callers compare by identity.
		if (view.isDirty() || !frames.containsKey(view)) {
			frames.put(view, drawnTexts(view));
		}
		return frames.get(view);
	}

	/** Lets the main WebView finish loading: test.html then receives the strokes. */
	public static String finishLoading(MainActivity activity) {
		WebView web = (WebView) activity.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		// Without a chrome client nothing can be told; the last URL is returned as it is.
		if (shadow.getWebChromeClient() != null) {
			shadow.getWebChromeClient().onProgressChanged(web, 100);
		}
		return shadow.getLastLoadedUrl();
	}

	public static String describe(MainActivity activity) {
		StringBuilder screen = new StringBuilder();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.adv_pager);
		// Before any search the pager holds one WebView with its own page; after one, each page is
		// named by its h1.
		if (activity.ary_Simple == null) {
			screen.append("page 1: ").append(shadowOf((WebView) pager.getChildAt(0)).getLastLoadedUrl()).append('\n');
		} else {
			for (int i = 0; i < activity.ary_Simple.size(); i++) {
				// A page without an h1 is printed whole, because replaceAll leaves unmatched text
				// unchanged.
				String html = activity.ary_Simple.get(i).str_SimpleHtml;
				screen.append("page ").append(i + 1).append(": ")
						.append(html.replaceAll("[\\s\\S]*<h1[^>]*>([^<]*)</h1>[\\s\\S]*", "$1")).append('\n');
			}
		}
		String main = finishLoading(activity);
		// Long javascript: stroke URLs are cut to 120 characters to keep the print short.
		if (main != null && main.length() > 120) {
			main = main.substring(0, 120) + "…";
		}
		screen.append("main view: ").append(main).append('\n');
		ListView list = (ListView) activity.findViewById(R.id.mylistview_function);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so rows off screen are listed too.
			View item = list.getAdapter().getView(i, null, list);
			screen.append("function ").append(i).append(": ")
					.append(((TextView) item.findViewById(R.id.tv_list_item)).getText()).append('\n');
		}
		View banner = activity.findViewById(R.id.nowifi);
		screen.append("network banner: ").append(banner.getVisibility() == View.VISIBLE ? "shown" : "hidden");
		return screen.toString();
	}
}
