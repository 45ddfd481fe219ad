// The start: does Unity's part and no more. It launches AndroidPlatformActivity as the game's main
// activity under Robolectric, then makes the static calls a game script makes and prints each result.
// The ad calls are pointed at the ad server stand-in (stubs/adserver). Run: mvn -B -Pexample test
package com.sysaria.androidplatform;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import com.unity3d.player.UnityPlayer;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityStart {
	private AndroidPlatformActivity game;

	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	/**
	 * Polls up to 200 times at 25 ms, about 5 seconds, and idles the main looper each round so
	 * posted work can run. It returns null if nothing started in that time; the peek leaves the
	 * intent queued and the final get takes it.
	 */
	private Intent awaitStarted() throws InterruptedException {
		for (int i = 0; i < 200 && shadowOf(game).peekNextStartedActivity() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void start() throws Exception {
		// Sends Android Log output to stdout, so the logging turned on by Debug() shows up between
		// the printed results.
		ShadowLog.stream = System.out;
		// setup() takes the activity through create, start and resume, the way the game's main
		// activity would be launched.
		game = Robolectric.buildActivity(AndroidPlatformActivity.class).setup().get();
		print("UnityPlayer.currentActivity is the plugin's activity", UnityPlayer.currentActivity == game);
		AndroidPlatformActivity.Debug();
		print("GetCountry()", AndroidPlatformActivity.GetCountry());
		print("GetISO3Country()", AndroidPlatformActivity.GetISO3Country());
		print("GetLanguage()", AndroidPlatformActivity.GetLanguage());
		print("GetAndroidVersion()", AndroidPlatformActivity.GetAndroidVersion());
		print("GetDeviceID()", AndroidPlatformActivity.GetDeviceID());
		print("GetUUID()", AndroidPlatformActivity.GetUUID());
		print("GetPackgeName()", AndroidPlatformActivity.GetPackgeName());
		print("GetAndroidAPPVersion()", AndroidPlatformActivity.GetAndroidAPPVersion());
		print("getmem_UNUSED()", AndroidPlatformActivity.getmem_UNUSED());
		print("getmem_TOTAL()", AndroidPlatformActivity.getmem_TOTAL());
		// With no store resolving the VIEW intent, showApp returns null, as the test file's store
		// test also expects.
		print("showApp(GetPackgeName())", AndroidPlatformActivity.showApp(AndroidPlatformActivity.GetPackgeName()));

		AndroidPlatformActivity.AndroidQuit("CN");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		print("AndroidQuit(\"CN\") dialog", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
		// Clicking only posts the dismissal, so the looper is idled before isShowing is read.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		print("answered " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + ": dialog showing",
				dialog.isShowing());

		AdServer server = new AdServer();
		// The ad answer comes back asynchronously, so the started ShowAD intent is awaited rather
		// than read at once.
		AndroidPlatformActivity.ShowAd(server.url(), "game1");
		Intent started = awaitStarted();
		// The extra holds the path of the HTML file written from the answer's first field.
		print("ad file " + started.getStringExtra("fileLoad1"),
				new String(Files.readAllBytes(Paths.get(started.getStringExtra("fileLoad1")))));
		// The started intent is not run by itself under Robolectric, so ShowAD is built from it by
		// hand.
		ShowAD ad = Robolectric.buildActivity(ShowAD.class, started).setup().get();
		WebView web = ad.findViewById(ShowAD.getResourseIdByName(ad, "id", "triniti_webView0"));
		print("ShowAD opened, its WebView loads", shadowOf(web).getLastLoadedUrl());
		long now = SystemClock.uptimeMillis();
		// A single ACTION_UP at (1,1) counts as the tap; it sends a click report and opens the
		// ad's app URL.
		web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// The click report reaches the server on another thread, so this waits up to about 5
		// seconds for it.
		for (int i = 0; i < 200 && server.clicks.isEmpty(); i++) {
			Thread.sleep(25);
		}
		print("tap: click report the ad server received", server.clicks);
		print("tap: ad app URL opened", shadowOf(ad).getNextStartedActivity().getDataString());
		// A second ad is opened so that HideAd has an open ShowAD to finish.
		AndroidPlatformActivity.ShowAd(server.url(), "game1");
		ad = Robolectric.buildActivity(ShowAD.class, awaitStarted()).setup().get();
		AndroidPlatformActivity.HideAd();
		print("HideAd(): ShowAD finished", ad.isFinishing());
		server.stop();

		AndroidPlatformActivity.AndroidQuit("EN");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		print("AndroidQuit(\"EN\") dialog", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		print("answered Yes: started", shadowOf(game).getNextStartedActivity());
		print("answered Yes: game finishing", game.isFinishing());
	}
}
