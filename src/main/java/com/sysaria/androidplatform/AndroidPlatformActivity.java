/*
 * Exposes static helpers that the Unity side calls, each working through
 * UnityPlayer.currentActivity rather than through an instance of this class. They cover a
 * localized quit dialog, locale, OS, package and device queries, memory sizes, store intents, and
 * showing or hiding a TrinitADSystem ad. The quit strings and the ad object live in static fields,
 * so each call sees what the previous call left there. Dialog and ad work is posted with
 * runOnUiThread, and the queries run on whichever thread calls them.
 */
package com.sysaria.androidplatform;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AndroidPlatformActivity extends UnityPlayerActivity {
	protected static final int ANDROIDQUIT = 0;
	public static Handler handler;
	public static TrinitADSystem trinitiad;
	/**
	 * Only Debug() changes this flag in the code shown, and it only turns it on, so every log
	 * wrapped in a mDebug check stays silent until then.
	 */
	static boolean mDebug = false;// Debug 开关
	/**
	 * Dialog strings shared between AndroidQuit and the UI-thread Runnable it posts; they start
	 * empty and keep whatever the last recognized language set.
	 */
	static String title = "";
	static String text = "";
	static String oryes = "";
	static String orno = "";
	String TAG = "AndroidPlatformActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("androidplatform", "AndroidPlatform Init Ready");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public static void AndroidQuit(String language) {
		if (mDebug) {
			Log.d("androidplatform",
					"-----------------  onKeyDown AndroidQuit ");
		}

		// Only "EN", "CN" and "TW" are matched, case-sensitively. Any other code leaves the
		// strings from the previous call, or empty strings on the first call. A null language
		// throws NullPointerException here.
		if (language.equals("EN")) {
			title = "Quit?";
			text = "Do you really want to quit the game?";
			oryes = "Yes";
			orno = "No";
		}
		if (language.equals("CN")) {
			title = "退出?"; // 提示框的标题信
			text = "确定要退出游戏?"; // 提示的信息
			oryes = "确定"; // 左边按钮信息
			orno = "取消"; // 右边按钮信息
		}
		if (language.equals("TW")) {
			title = "退出?"; // 提示框的标题信
			text = "確定要退出遊戲?"; // 提示的信息
			oryes = "確定"; // 左边按钮信息
			orno = "取消"; // 右边按钮信息
		}

		// The dialog is posted to the UI thread because an AlertDialog must be created there, and
		// this static method may be called from another thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mDebug) {
					Log.d("androidplatform", "AndroidQuit Runnable run ");
				}

				new AlertDialog.Builder(UnityPlayer.currentActivity)
						.setTitle(title)
						.setMessage(text)
						.setPositiveButton(oryes,
								new DialogInterface.OnClickListener() { // 左边按钮
									public void onClick(DialogInterface dialog,
											int whichButton) {
										if (mDebug) {
											Log.d("androidplatform",
													"Confirm OnClickListener ");
										}

										// Confirm sends the user to the home screen first and then
										// finishes the current activity. NEW_TASK lets the
										// launcher start in its own task from this activity.
										Intent exit = new Intent(
												Intent.ACTION_MAIN);
										exit.addCategory(Intent.CATEGORY_HOME);
										exit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										UnityPlayer.currentActivity
												.startActivity(exit);
										UnityPlayer.currentActivity.finish();
									}
								})
						.setNegativeButton(orno,
								new DialogInterface.OnClickListener() { // 右边按钮
									public void onClick(DialogInterface dialog,
											int i) {
										if (mDebug) {
											Log.d("androidplatform",
													"Cancel OnClickListener ");
										}
										// Cancel only dismisses the dialog and leaves the game
										// running.
										dialog.cancel();
									}
								}).show();
			}
		});
	}

	public static void Debug() {
		mDebug = true;
		if (mDebug) {
			Log.e("androidplatform", "DebugMode On"); // 打印提示
		}
	}

	public static String GetISO3Country() {
		if (mDebug) {
			Log.e("androidplatform", // Tag
					"ISO3Country : "
							+ UnityPlayer.currentActivity.getResources()
									.getConfiguration().locale.getISO3Country()); // 打印提示

		}
		// Reads the locale from the activity's resource configuration, which can differ from the
		// Locale.getDefault() value that GetLanguage returns.
		return UnityPlayer.currentActivity.getResources().getConfiguration().locale
				.getISO3Country();// e.g. CHN
	}

	public static String GetCountry() {
		if (mDebug) {
			Log.e("androidplatform", // Tag
					"Country : "
							+ UnityPlayer.currentActivity.getResources()
									.getConfiguration().locale.getCountry()); // 打印提示
		}

		return UnityPlayer.currentActivity.getResources().getConfiguration().locale
				.getCountry();// e.g. CN
	}

	public static String GetAndroidVersion() {
		if (mDebug) {
			Log.e("androidplatform", // Tag
					"AndroidVersion : " + android.os.Build.VERSION.RELEASE);// 打印提示
		}

		return "Android" + android.os.Build.VERSION.RELEASE;// e.g. Android4.1.1
	}

	public static String GetDeviceID() {
		if (mDebug) {
			Log.e("androidplatform", // Tag
					"DeviceID : " + android.os.Build.ID); // 打印提示
		}

		// Build.ID identifies the system build, so devices on the same build return the same
		// value.
		return android.os.Build.ID;
	}

	public static void ShowAd(String url, String appid) {
		if (mDebug) {
			Log.e("androidplatform", "ShowAd enter url:" + url + "   appid:"
					+ appid); // 打印提示
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				if (mDebug) {
					Log.e("androidplatform", // Tag
							"ShowAd");// 打印提示
				}
				// Each call builds a fresh TrinitADSystem and replaces the static reference, so
				// HideAd acts only on the most recent ad.
				trinitiad = new TrinitADSystem(UnityPlayer.currentActivity);
				trinitiad.initData(url, appid);
				trinitiad.showTrinitiAD();

			}
		});

	}

	public static void HideAd() {
		// Does nothing until a ShowAd Runnable has run. It calls hideTrinitiAD directly on the
		// calling thread, not through runOnUiThread.
		if (trinitiad != null) {
			trinitiad.hideTrinitiAD();
		}
	}

	public static String GetPackgeName() {
		if (mDebug) {
			Log.e("androidplatform",
					"PackageName : "
							+ UnityPlayer.currentActivity
									.getApplicationContext().getPackageName()); // 打印提示
		}

		return UnityPlayer.currentActivity.getApplicationContext()
				.getPackageName();// e.g.xxx.xxx
	}

	public static String GetAndroidAPPVersion() {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
			String name = UnityPlayer.currentActivity.getApplicationContext()
					.getPackageName();
			PackageInfo pi = pm.getPackageInfo(name, 0);
			versionName = pi.versionName;

			// A null or empty versionName returns "" early, which skips the debug log. A lookup
			// exception is logged and also yields "".
			if (TextUtils.isEmpty(versionName)) {
				return "";
			}
		} catch (Exception e) {
			Log.e("androidplatform", "Exception", e);
		}

		if (mDebug) {
			Log.e("androidplatform", "versionName : " + versionName); // 打印提示
		}
		return versionName;
	}

	public static String GetUUID() {
		TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity
				.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the text "null", so a missing ID still
		// hashes to a fixed value instead of throwing.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						UnityPlayer.currentActivity.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
		// The Android ID hash becomes the high 64 bits. In the low 64 bits, the device ID hash
		// fills the upper half and the SIM serial hash is ORed in. The int serial hash is
		// sign-extended first, so a negative value such as -1 sets all 64 low bits to 1 whatever
		// the device ID.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uuid = deviceUuid.toString();

		if (mDebug) {
			Log.e("androidplatform", "uuid=" + uuid); // 打印提示
		}
		return uuid;
	}

	public static long getmem_UNUSED() {
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// availMem is reported in bytes, and the integer division drops any remainder below one
		// KB.
		am.getMemoryInfo(mi);
		// 系统可用内存，单位 KB
		return mi.availMem / 1024;
	}

	public static long getmem_TOTAL() {

		String path = "/proc/meminfo";
		String firstLine = null;
		BufferedReader br = null;
		try {
			// Only the first line is needed, so the reader uses an 8-char buffer. The finally
			// block closes the file whether or not reading succeeded.
			br = new BufferedReader(new FileReader(path), 8);
			String lineString = br.readLine();
			if (lineString != null)
				firstLine = lineString;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// 第一行形如 "MemTotal: 1001300 kB"，取 ':' 与 'k' 之间的数值 (KB)
		int begin = firstLine.indexOf(':');
		int end = firstLine.indexOf('k');
		// Cutting between the first ':' and the first 'k' works because "MemTotal:" itself
		// contains no 'k'. trim() strips the padding spaces, and the int parsed from the digits is
		// widened to long.
		return Integer.parseInt(firstLine.substring(begin + 1, end).trim());
	}

	/**
	 * Builds a view intent for the store page of packageName. It tries the market: URI first and
	 * falls back to the Amazon web URL when nothing handles it. It returns null when neither
	 * resolves, so callers must check the result.
	 */
	public static Intent showApp(String packageName) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		String url = "market://details?id=" + packageName;
		i.setData(Uri.parse(url));

		if (!isIntentAvailable(UnityPlayer.currentActivity, i)) {
			// fall back to the Amazon store
			i.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
					+ packageName));
			if (!isIntentAvailable(UnityPlayer.currentActivity, i)) {
				i = null;
			}
		}
		return i;
	}

	// Check Intent is available
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which
		// are the ones startActivity can launch for an implicit intent.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static String GetLanguage() {

		// Returns the language code of the default locale, such as "en". Unlike the other getters,
		// it logs whether or not mDebug is set.
		String language = Locale.getDefault().getLanguage();

		 Log.d("language", "language=" + language);
		return language;
	}

}
