/*
 * Tests AndroidPlatformActivity's static entry points under Robolectric, called the way a Unity
 * script calls them. Each test launches the activity and starts a fresh AdServer on a free local
 * port, then stops it afterwards. Ad tests follow ShowAd through the server answer and the started
 * ShowAD intent to the built ShowAD, then act on its WebView, close button, back key or HideAd.
 * Static state in AndroidPlatformActivity.trinitiad and ShowAD.instance carries over between
 * calls, so the test that needs a clean start resets both.
 */
package com.sysaria.androidplatform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import com.kamcord.android.R;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformActivityTest {
	private AndroidPlatformActivity activity;
	private AdServer server;

	@Before
	public void launchAsUnity() throws Exception {
		activity = Robolectric.buildActivity(AndroidPlatformActivity.class).setup().get();
		// Port 0 lets the system pick a free port, which url() then reports.
		server = new AdServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void startsAsTheGamesMainActivity() {
		assertSame(activity, UnityPlayer.currentActivity);
		// The init message is looked up by its exact text under the tag "androidplatform".
		assertTrue(ShadowLog.getLogsForTag("androidplatform").stream()
				.anyMatch(l -> l.msg.equals("AndroidPlatform Init Ready")));
	}

	/**
	 * getLatestDialog returns the dialog shown most recently, so each call yields the dialog for
	 * the language just asked for.
	 */
	private AlertDialog quitDialog(String language) {
		AndroidPlatformActivity.AndroidQuit(language);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void quitDialogSpeaksEachLanguageAndYesGoesHome() {
		assertEquals("退出?", shadowOf(quitDialog("CN")).getTitle().toString());
		assertEquals("確定要退出遊戲?", shadowOf(quitDialog("TW")).getMessage().toString());
		AlertDialog dialog = quitDialog("EN");
		assertEquals("Quit?", shadowOf(dialog).getTitle().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive click is posted, so the looper is idled before checking for a HOME-category
		// intent and finishing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void quitDialogNoLetsTheGameGoOn() {
		AlertDialog dialog = quitDialog("EN");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void debugLogsLaterCalls() {
		AndroidPlatformActivity.Debug();
		AndroidPlatformActivity.GetCountry();
		assertTrue(ShadowLog.getLogsForTag("androidplatform").stream()
				.anyMatch(l -> l.msg.equals("Country : US")));
	}

	@Test
	public void localeComesFromTheDevice() {
		// These values match Robolectric's default en-US locale.
		assertEquals("US", AndroidPlatformActivity.GetCountry());
		assertEquals("USA", AndroidPlatformActivity.GetISO3Country());
		assertEquals("en", AndroidPlatformActivity.GetLanguage());
	}

	@Test
	public void deviceAndSystemIds() {
		// The device id, SIM serial and ANDROID_ID are seeded so that GetUUID's result can be
		// computed here.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("imei");
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimSerialNumber("sim");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
		assertEquals("Android15", AndroidPlatformActivity.GetAndroidVersion());
		assertEquals(Build.ID, AndroidPlatformActivity.GetDeviceID());
		// The expected UUID puts the ANDROID_ID hash in the high long and the device-id hash
		// shifted 32 bits OR'd with the SIM hash in the low long. For example, "imei" hashes to
		// 3236040 and "sim" to 113879. Both are positive, so the widened SIM hash leaves the upper
		// 32 bits alone.
		assertEquals(new UUID("aid".hashCode(), ((long) "imei".hashCode() << 32) | "sim".hashCode()).toString(),
				AndroidPlatformActivity.GetUUID());
	}

	@Test
	public void appInfoFromTheManifest() {
		assertEquals("com.sysaria.androidplatform", AndroidPlatformActivity.GetPackgeName());
		assertEquals("1.0", AndroidPlatformActivity.GetAndroidAPPVersion());
	}

	@Test
	public void memoryInKilobytes() throws Exception {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 4096 × 1024 = 4194304 bytes must come back as 4096, so getmem_UNUSED reports kilobytes.
		mi.availMem = 4096L * 1024;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
		assertEquals(4096, AndroidPlatformActivity.getmem_UNUSED());
		try (BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"))) {
			// The expected total is the first line of /proc/meminfo with every non-digit removed;
			// "MemTotal: 8000 kB" gives 8000.
			assertEquals(Long.parseLong(br.readLine().replaceAll("\\D", "")), AndroidPlatformActivity.getmem_TOTAL());
		}
	}

	/**
	 * Registers a store activity that resolves the VIEW intent for package "game" on either the
	 * market scheme or the Amazon web URL.
	 */
	private void storeAnswers(String scheme) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "Store";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(android.net.Uri.parse(scheme.equals("market") ? "market://details?id=game"
				: "http://www.amazon.com/gp/mas/dl/android?p=game"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void storePageOnMarketElseAmazonElseNull() {
		// With no resolver registered, null is expected; Amazon answers once registered, and
		// market wins once both are.
		assertNull(AndroidPlatformActivity.showApp("game"));
		storeAnswers("amazon");
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=game",
				AndroidPlatformActivity.showApp("game").getDataString());
		storeAnswers("market");
		assertEquals("market://details?id=game", AndroidPlatformActivity.showApp("game").getDataString());
	}

	private Intent awaitStarted() throws InterruptedException {
		for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Checks that the started component is ShowAD before building it, so a different intent fails
	 * here and not later.
	 */
	private ShowAD showAd() throws Exception {
		AndroidPlatformActivity.ShowAd(server.url(), "game1");
		Intent started = awaitStarted();
		assertEquals(ShowAD.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(ShowAD.class, started).setup().get();
	}

	@Test
	public void showAdWritesTheAdAndOpensShowAD() throws Exception {
		// a Wi-Fi-only tablet off Wi-Fi has no mobile network info
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		ShowAD ad = showAd();
		String file = activity.getFilesDir() + "/index_load1.html";
		assertTrue(new String(Files.readAllBytes(Paths.get(file))).contains("Ad ad-game1 for game1"));
		WebView web = ad.findViewById(ShowAD.getResourseIdByName(ad, "id", "triniti_webView0"));
		assertEquals("file://" + file, shadowOf(web).getLastLoadedUrl());
		// Both file-URL access settings must be off on the WebView that loads the local ad file.
		assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
		// The enter animation is set on the main activity, which made the startActivity call.
		assertEquals(R.anim.in_from_buttom, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
	}

	private void tap(ShowAD ad) {
		WebView web = ad.findViewById(ShowAD.getResourseIdByName(ad, "id", "triniti_webView0"));
		long now = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void tapReportsTheClickAndOpensTheAdApp() throws Exception {
		ShowAD ad = showAd();
		tap(ad);
		// The opened URL is the second field of the server's answer, built from appId "game1".
		assertEquals("market://details?id=game1.promoted", shadowOf(ad).getNextStartedActivity().getDataString());
		assertTrue(ad.isFinishing());
		for (int i = 0; i < 200 && server.clicks.isEmpty(); i++) {
			Thread.sleep(25);
		}
		assertEquals("ad-game1", server.clicks.get(0).get("adId"));
		// The click report must carry the same securekey the ad system holds.
		assertEquals(AndroidPlatformActivity.trinitiad.securekey, server.clicks.get(0).get("securekey"));
		// with no store app on the device the tap still closes the ad
		ad = showAd();
		// checkActivities(true) makes startActivity throw when nothing resolves the intent, so
		// this tap opens no store app.
		shadowOf(activity.getApplication()).checkActivities(true);
		tap(ad);
		assertTrue(ad.isFinishing());
	}

	@Test
	public void closeButtonAndBackCloseTheAd() throws Exception {
		ShowAD ad = showAd();
		ad.findViewById(ShowAD.getResourseIdByName(ad, "id", "triniti_imageButton1")).performClick();
		assertTrue(ad.isFinishing());
		ad = showAd();
		ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ad.isFinishing());
		// Closing by the back key sets the out_to_buttom exit animation.
		assertEquals(R.anim.out_to_buttom, shadowOf(ad).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void hideAdClosesTheOpenAd() throws Exception {
		// HideAd before any ad, then before the ad answer arrives
		AndroidPlatformActivity.trinitiad = null;
		// Both statics are cleared so that HideAd runs with no ad system and no open ShowAD, which
		// must not throw.
		ShowAD.instance = null;
		AndroidPlatformActivity.HideAd();
		AndroidPlatformActivity.ShowAd(server.url(), "game0");
		// HideAd here comes while the game0 request is still pending.
		AndroidPlatformActivity.HideAd();
		ShowAD ad = showAd();
		AndroidPlatformActivity.HideAd();
		assertTrue(ad.isFinishing());
		assertEquals(R.anim.out_to_buttom, shadowOf(ad).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void answerWithFewerThanNineFieldsShowsNoAd() throws Exception {
		HttpServer shortServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		shortServer.createContext("/", e -> {
			// Only three "|||" fields, not nine.
			byte[] b = "<html></html>|||market://details?id=x|||ad-x".getBytes();
			e.sendResponseHeaders(200, b.length);
			e.getResponseBody().write(b);
			e.close();
		});
		shortServer.start();
		AndroidPlatformActivity.ShowAd("http://127.0.0.1:" + shortServer.getAddress().getPort() + "/ad", "game1");
		// A short answer starts no ShowAD, so the 5-second wait ends with null and isOK stays
		// false.
		assertNull(awaitStarted());
		shortServer.stop(0);
		assertFalse(AndroidPlatformActivity.trinitiad.isOK);
	}
}
