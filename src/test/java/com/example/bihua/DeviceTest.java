/*
 * Checks MainActivity's device-facing behaviour under Robolectric: voice input with and without
 * its dialog, text-to-speech, the network banner, the back key, and location updates through the
 * activity and LocationManagerProxy. Before each test, CharacterSiteServer and the app are started
 * through AppDriver.start; after it, both are torn down. The tests change the shadowed system
 * services and then wait with AppDriver.await while the main looper and the worker threads react.
 * Location results are counted from the "lbs" log tag, and worker loops are found by scanning
 * every live thread's stack.
 */
package com.example.bihua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.sydedex.mapapi.location.LocationManagerProxy;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import standin.CharacterSiteServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private CharacterSiteServer sites;
	private ActivityController<MainActivity> app;
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		sites = CharacterSiteServer.startAsProxy();
		app = AppDriver.start();
		activity = app.get();
	}

	@After
	public void stop() {
		// When the activity is already finishing, the controller's lifecycle calls are skipped;
		// the server is stopped in either case.
		if (!activity.isFinishing()) {
			app.pause().stop().destroy();
		}
		sites.stop();
	}

	/**
	 * Builds one dictation result with a single segment whose first candidate is w, the
	 * ws[].cw[0].w shape that JsonParser.parseIatResult reads; word("人") parses to "人".
	 */
	private static String word(String w) {
		return "{\"sn\":1,\"ls\":false,\"ws\":[{\"bg\":0,\"cw\":[{\"w\":\"" + w + "\",\"sc\":0}]}]}";
	}

	@Test
	public void voiceDialogTakesPreferencesAndSearchesItsResult() throws Exception {
		// The preferences are written before the click so that the dialog is set up from them.
		// Engine "poi" must appear as domain, "rate8k" as sample_rate 8000, and the province and
		// city joined as search_area.
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("iat_engine", "poi").putString("iat_rate", "rate8k")
				.putString("poi_province", "安徽省").putString("poi_city", "合肥市").commit();
		((EditText) activity.findViewById(R.id.e_word)).setText("old");
		activity.findViewById(R.id.btn_voice).performClick();

		RecognizerDialog dialog = (RecognizerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("poi", dialog.getParameter("domain"));
		assertEquals("8000", dialog.getParameter("sample_rate"));
		assertEquals("安徽省合肥市", dialog.getParameter("search_area"));

		// After three partial results, "一", "。" and "人", the last one flagged true, the field
		// holds "一人". The earlier text "old" is replaced and the punctuation mark leaves nothing.
		activity.recognizerDialogListener.onResult(new RecognizerResult(word("一")), false);
		activity.recognizerDialogListener.onResult(new RecognizerResult(word("。")), false);
		activity.recognizerDialogListener.onResult(new RecognizerResult(word("人")), true);
		assertEquals("一人", ((EditText) activity.findViewById(R.id.e_word)).getText().toString());
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.adv_pager);
		// Two characters give two pager pages once the search started by the final result has been
		// answered.
		AppDriver.await(() -> pager.getAdapter().getCount() == 2);
	}

	@Test
	public void voiceWithoutDialogStartsThenStops() throws Exception {
		// With iat_show set to false, no dialog is shown and the button toggles recording. The
		// first click toasts the start and enables button1; the second toasts the stop and
		// disables it.
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
				.putBoolean("iat_show", false).commit();
		View voice = activity.findViewById(R.id.btn_voice);
		voice.performClick();
		assertEquals("请开始说话…", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(activity.findViewById(android.R.id.button1).isEnabled());
		voice.performClick();
		assertEquals("停止录音", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(android.R.id.button1).isEnabled());
	}

	@Test
	public void pronunciationSpeaksTheCurrentCharacter() throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.mylistview_function);
		// Entry 3 of the function list speaks. Speech waits for TextToSpeech's onInit, which the
		// test calls itself; after that, "马", the character shown at start, must be spoken.
		list.performItemClick(list.getChildAt(3), 3, 3);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("马", tts.getLastSpokenText());
	}

	@Test
	public void networkBannerFollowsTheConnectionAndOpensSettings() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		final View banner = activity.findViewById(R.id.nowifi);
		// The test waits for the banner to hide rather than checking at once. Clearing the active
		// network must then show the banner, a click on it must open the wireless settings, and
		// restoring the network must hide it again.
		AppDriver.await(() -> banner.getVisibility() == View.GONE);
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AppDriver.await(() -> banner.getVisibility() == View.VISIBLE);
		banner.performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		AppDriver.await(() -> banner.getVisibility() == View.GONE);

		// Pausing must end the network monitor thread, which counts as running while any thread
		// has its run method on the stack.
		app.pause();
		AppDriver.await(() -> !threadRuns("com.ralvenex.MonitorNetworkThread"));
	}

	@Test
	public void firstBackPressAsksForASecond() {
		// The first back press returns false and only shows the toast; it does not finish the
		// activity.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Counts log lines under tag "lbs" whose message equals the latitude text exactly, so "39.91"
	 * would not count as "39.9".
	 */
	private static long count(String latitude) {
		return ShadowLog.getLogsForTag("lbs").stream().filter(l -> l.msg.equals(latitude)).count();
	}

	/**
	 * Scans every live thread's stack for className.run; this is how the tests tell whether a
	 * worker loop is still going.
	 */
	private static boolean threadRuns(String className) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals(className) && e.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void locationComesFromNetworkUntilGpsHasFourSatellites() throws Exception {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setLatitude(39.9);
		network.setLongitude(116.4);
		shadowOf(manager).simulateLocation(network);
		// the 'lbs' request and the 'gps' request, with no satellite fixed, both get it
		AppDriver.await(() -> count("39.9") >= 2);

		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(31.2);
		gps.setLongitude(121.5);
		shadowOf(manager).simulateLocation(gps);
		GnssStatus.Builder satellites = new GnssStatus.Builder();
		// Four satellites used in the fix meet the threshold in the test's name, and the GPS
		// location at 31.2 must then be logged at least once.
		for (int i = 1; i <= 4; i++) {
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
		}
		shadowOf(manager).simulateGnssStatus(satellites.build());
		AppDriver.await(() -> count("31.2") >= 1);

		// After the pause, the location worker thread must stop and no listener may remain
		// registered with the system LocationManager.
		app.pause();
		AppDriver.await(() -> !threadRuns("com.sydedex.mapapi.location.MapLocationManager"));
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aRemovedListenerGetsNoMoreUpdatesAndTheOthersKeepTheirs() throws Exception {
		// Pausing first ends the activity's own location requests. A network location is then set
		// so that the proxy's worker has a fix to hand out.
		app.pause();
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
		LocationManagerProxy proxy = LocationManagerProxy.getInstance(activity, activity.getString(R.string.maps_api_key));
		final AtomicInteger a = new AtomicInteger(), b = new AtomicInteger(), c = new AtomicInteger();
		LocationListener first = l -> a.incrementAndGet(), second = l -> b.incrementAndGet();
		proxy.requestLocationUpdates("lbs", 1000, 10, first);
		proxy.requestLocationUpdates("lbs", 1000, 10, second);
		// With a at 2 or more and b at 1 or more, both requests have been served and the first one
		// at least twice.
		AppDriver.await(() -> b.get() >= 1 && a.get() >= 2);
		// the worker has just served the first request and sleeps before the second
		proxy.removeUpdates(first);
		// b must keep growing after first is removed, which shows that the removal left second's
		// request running.
		final int served = b.get();
		AppDriver.await(() -> b.get() > served);

		// the same request, registered again, is kept once: one removal ends it
		final int kept = b.get();
		proxy.requestLocationUpdates("lbs", 1000, 10, second);
		proxy.removeUpdates(second);
		proxy.requestLocationUpdates("lbs", 1000, 10, l -> c.incrementAndGet());
		AppDriver.await(() -> c.get() >= 1);
		// b stays at kept while the new listener c is served, so the request registered twice
		// ended with a single removal.
		assertEquals(kept, b.get());
		proxy.destory();
	}
}
