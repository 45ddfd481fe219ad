/*
 * Full-screen landscape activity that shows an ad page from a local file in a WebView and reacts
 * to taps on it. The launching intent supplies three extras: fileLoad1, the file path loaded into
 * the WebView; sendUrl2, a URL requested with GET when the page is tapped; and openUrl, handed to
 * an ACTION_VIEW intent right after that request starts. A tap, the close button or Back each
 * finish the activity. Layout and view ids are looked up by name at runtime, and all HTTP goes
 * through one static AsyncHttpClient held by HttpUtil.
 */
package com.sysaria.androidplatform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.kamcord.android.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ShowAD extends Activity {
	private WebView webView_center;
	private ImageButton button_click;
	/**
	 * Points to the most recently created ShowAD and is set in onCreate.
	 */
	static Activity instance;
	public String fileLoad1;
	public String openUrl;
	public String sendUrl2;

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The orientation follows the sensor within landscape, and the title bar is removed.
		// requestWindowFeature must run before setContentView, or the window rejects it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Ids come from getIdentifier in the app's own package rather than from R fields. A name
		// that is not found gives 0, findViewById then returns null, and the checks below only log
		// that.
		setContentView(getResourseIdByName(getApplicationContext(), "layout",
				"triniti_ad_sys"));
		webView_center = findViewById(getResourseIdByName(
				getApplicationContext(), "id", "triniti_webView0"));
		button_click = findViewById(getResourseIdByName(
				getApplicationContext(), "id", "triniti_imageButton1"));
		if (webView_center == null) {
			Log.e("", "----------------webView_center is null");
		}
		if (button_click == null) {
			Log.e("", "----------------button_click is null");
		}
		instance = this;
		fileLoad1 = getIntent().getStringExtra("fileLoad1");
		openUrl = getIntent().getStringExtra("openUrl");
		sendUrl2 = getIntent().getStringExtra("sendUrl2");
		WebSettings webSettings = webView_center.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// JavaScript is enabled for the ad page, while file: pages are denied access to other
		// file: URLs and to other origins.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webView_center.setVerticalScrollBarEnabled(false);
		webView_center.setHorizontalScrollBarEnabled(false);

		webView_center.setOverScrollMode(View.OVER_SCROLL_NEVER);
		webView_center.loadUrl("file://" + fileLoad1);
		webView_center.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Acting only on ACTION_UP fires once per tap rather than on every move event.
				// Returning true consumes every touch, so the WebView never scrolls or follows
				// links itself. The GET is asynchronous, and openUrl finishes the activity without
				// waiting for it.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					getRequest1(sendUrl2);

					openUrl(openUrl);
				}
				return true;
			}
		});

		button_click.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.e("", "-----------------------onClick");
				ShowAD.this.finish();
			}
		});
	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onRestart() {

		super.onRestart();

	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public void onStop() {

		super.onStop();

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Finishes with the exit animation from the imported R class and returns false,
			// without passing Back to the superclass.
			this.finish();
			overridePendingTransition(0, R.anim.out_to_buttom);
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		// The activity finishes even when no app can handle the URL; that exception is only
		// printed.
		this.finish();

	}

	static class HttpUtil {
		/**
		 * One client serves the whole process. The static block sets an 11000 ms timeout when the
		 * class is initialized, before any request can use the client.
		 */
		public static AsyncHttpClient client = new AsyncHttpClient();
		static {
			client.setTimeout(11000); // 设置链接超时
		}

		/**
		 * These overloads differ only in handler type and optional query params, and each forwards
		 * its arguments unchanged to the shared client.
		 */
		public static void get(String urlString, AsyncHttpResponseHandler res) {
			client.get(urlString, res);
		}

		public static void get(String urlString, RequestParams params,
				AsyncHttpResponseHandler res) {
			client.get(urlString, params, res);
		}

		public static void get(String urlString, JsonHttpResponseHandler res) {
			client.get(urlString, res);
		}

		public static void get(String urlString, RequestParams params,
				JsonHttpResponseHandler res) {
			client.get(urlString, params, res);
		}

		public static void get(String uString, BinaryHttpResponseHandler bHandler) {
			client.get(uString, bHandler);
		}

		public static AsyncHttpClient getClient() {
			return client;
		}
	}

	private void getRequest1(String URLString) {
		Log.e("", "------------getRequest1---------onStart");
		// The callbacks only log, and neither the response body nor the error is used.
		HttpUtil.get(URLString, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				Log.e("", "------------getRequest1---------onSuccess");
			}

			@Override
			public void onFailure(Throwable error) {
				Log.e("", "-------getRequest1----onFailure");
			}

			@Override
			public void onFinish() {
				Log.e("", "-------getRequest1----onFinish");
			}
		});
	}

	public static int getResourseIdByName(Context context, String className,
			String name) {
		Log.e("", "getResourseIdByName className:" + className + " name:"
				+ name);
		Resources res = context.getResources();
		// getIdentifier searches the given type, e.g. "layout" or "id", in this app's package and
		// returns 0 when no resource matches.
		int id = res.getIdentifier(name, className, context.getPackageName());
		Log.e("", "getResourseIdByName return id:" + id);
		return id;
	}

}
