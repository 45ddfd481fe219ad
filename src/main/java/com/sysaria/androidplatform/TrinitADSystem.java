/*
 * Collects device and app details from the hosting Activity, sends them in the query string of a
 * POST to an ad server, and parses the "|||"-separated reply into ad fields, writing the ad markup
 * to a file in app storage. The ad opens only when a parsed reply (isOK) and a show request
 * (isShow) are both present. showTrinitiAD opens ShowAD at once if the reply is in, and otherwise
 * the reply callback opens it on arrival. initData must run first, since it sets responseURL,
 * appID, fileLoad1 and the device fields that the click URL uses. All HTTP goes through the static
 * client in HttpUtil.
 */
package com.sysaria.androidplatform;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.kamcord.android.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class TrinitADSystem {
	/**
	 * Mirror the ComponentCallbacks2 trim levels so callers need not import that interface.
	 */
	public static final int TRIM_MEMORY_COMPLETE=ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
	public static final int TRIM_MEMORY_UI_HIDDEN=ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;
	public String orientationtype = "";
	public String sdkver = "";
	public String model = "";
	public String deviceid = "";
	public String systemversion = "";
	public String locale = "";
	public String language = "";
	public String network = "";
	public String appID = "";
	/**
	 * Set to pixel counts by GetScreenWH, then overwritten by reply fields 7 and 8.
	 */
	public String width = "0";
	public String height = "0";
	/**
	 * Handler() binds to the Looper of the constructing thread, so an instance must be created on
	 * a thread with a Looper, such as the main thread.
	 */
	final Handler adsHandler = new Handler();
	
	
	static WebView webView_center=null;
	static ImageButton button_click=null;
	
	/**
	 * Built by the reply handler and starting with "&", so adshow can append it directly after
	 * action=clickAd.
	 */
	public String param = "";
	public String param_s = "";
	
	public String responseURL = "";
	public String adAppUrl = "";
	
	protected String securekey;
	protected String the_ad;
	protected String adId;
	protected String AdAppId;
	protected String appUrl;
	protected String sbReward;
	
	/**
	 * isOK turns true once a reply with at least nine fields is parsed; isShow marks a pending
	 * show request and is cleared when the ad opens or is hidden.
	 */
	public boolean isOK=false;
	public boolean isShow=false;
	boolean showkey=false;
	boolean showonce=false;
	
	
	public Activity act;
	public Thread thread;
	public String fileLoad1 = "";

	public TrinitADSystem(Activity activity) {
		act = activity;
	}

	public String getDeviceID() {
		return Build.ID;
	}

	/**
	 * The "" + concatenation turns a null result into the text "null", so hashCode is never called
	 * on null; ANDROID_ID's hash forms the high 64 bits and the device id and SIM serial hashes
	 * form the low 64.
	 */
	public String getUUID() {
		TelephonyManager tm = (TelephonyManager) act.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ Settings.Secure.getString(act.getContentResolver(),
						Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Wi-Fi is checked first, so a device with both links up reports "wifi"; with neither it
	 * reports "no".
	 */
	public String getNetWorkMode() {
		ConnectivityManager connManager = (ConnectivityManager) act
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		String netWorkMode = "";
		if (mWifi != null && mWifi.isConnected())
			netWorkMode = "wifi";
		else if (mMobile != null && mMobile.isConnected())
			netWorkMode = "mobile";
		else
			netWorkMode = "no";
		return netWorkMode;
	}

	public String getAvailableStorage() {
		return "";
	}

	public String getTotalStorage() {
		return "";
	}

	public String getiphone5() {
		return "false";
	}

	public String getSdkver() {
		return "1.5.5";
	}

	/**
	 * Returns "1" for landscape, "2" for portrait, and null for any other configuration value.
	 */
	public String getOrientationtype() {
		Configuration config = act.getResources().getConfiguration();
		String type = null;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			type = "1";
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			type = "2";
		}
		return type;
	}

	public String getModle() {
		return "Android";
	}
	
	
	public String getLocalContry(){
		return Locale.getDefault().getCountry();
		
	}
	
	
	
	
	/**
	 * Caches the device fields that the click URL reuses, then sends one ad request whose reply is
	 * handled asynchronously by getRequest2.
	 */
	public void initData(String _url,String _appId){
	
		appID =_appId;
		orientationtype = getOrientationtype();
		sdkver = getSdkver();
		model = getModle();
		deviceid = getDeviceID();
		systemversion = getVersion();
		locale = getLocalContry();
		language = getLanguage();
		network = getNetWorkMode();
		responseURL = _url;

		RequestParams params = new RequestParams();
		params.put("action", "httpsShowAd");
		params.put("platform", "android");
		params.put("appId", _appId);
		params.put("deviceType", "1");
		params.put("orientationType", getOrientationtype());
		params.put("sdkver", sdkver);
		params.put("deviceid", getDeviceID());
		params.put("systemversion", getVersion());
		params.put("locale", locale);
		params.put("language", language);
		params.put("top", "0");
		params.put("installkey", "");
		params.put("macaddress", GetMacAddress());
		params.put("iphone5", "false");
		params.put("network", network);
		// Width and height are sent as the reduced dp ratio, not pixels: 1080x1920 at density 3
		// gives 360x640 dp, whose GCD of 40 yields 9 and 16.
		Vector2D point = GetScreenWH();
		params.put("width", point.x + "");
		params.put("height", point.y + "");

		// The path is set before the request goes out, so the reply handler has a file to write
		// the ad into.
		String file1 = "index_load1.html";
		String dir = act.getFilesDir().getAbsolutePath();
		fileLoad1 = dir + File.separator + file1;
		getRequest2(responseURL + "?" + params.toString());
	}
	
	
	

	// Returns the screen's aspect ratio in dp, reduced by the greatest common divisor.
	public Vector2D GetScreenWH() {
		Vector2D point = new Vector2D();
		windowManager = (WindowManager) (act
				.getSystemService(Context.WINDOW_SERVICE));
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float density = act.getResources().getDisplayMetrics().density;
		Log.d("OpenClik", "density is " + density);
		float dpWidth = outMetrics.widthPixels / density;
		float dpHeight = outMetrics.heightPixels / density;
		width = outMetrics.widthPixels + "";
		height = outMetrics.heightPixels + "";
		// The dp sizes are truncated to int before the GCD, so fractional dp values are dropped.
		int gcd = findGCD((int) dpWidth, (int) dpHeight);
		int ratioW = ((int) dpWidth) / gcd;
		int ratioH = ((int) dpHeight) / gcd;
		point.Set(ratioW, ratioH);

		return point;
	}

	/**
	 * Returns "" when there is no WifiManager or no connection info.
	 */
	public String GetMacAddress() {
		String macaddr = "";
		WifiManager wifiMgr = (WifiManager) act
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifiMgr == null) ? null : wifiMgr
				.getConnectionInfo();
		if (null != info) {
			macaddr = info.getMacAddress();

		}
		return macaddr;

	}

	/**
	 * If no reply has been parsed yet, isShow stays true and the reply callback opens the ad
	 * later.
	 */
	public void showTrinitiAD() {
		isShow=true;
		if(isOK&&isShow){
			isShow=false;
			adshow();
		}
		
	}

	/**
	 * resolveActivity confirms ShowAD is declared in the manifest; the running instance is then
	 * finished with a slide-out animation.
	 */
	public void hideTrinitiAD() {
		isShow=false;
		Intent i = new Intent(act,ShowAD.class);
		if (i.resolveActivity(act.getPackageManager()) != null && ShowAD.instance != null) {
			ShowAD.instance.finish();
			ShowAD.instance.overridePendingTransition(0,R.anim.out_to_buttom);  
		}
	}

	/**
	 * Passes ShowAD the local ad file path, the ad's target URL from reply field 1, and the
	 * click-report URL built from responseURL and param_s.
	 */
	public void adshow() {
		
		Intent intent = new Intent();
		intent.putExtra("fileLoad1",
				fileLoad1);
		intent.putExtra("openUrl",
				adAppUrl);
		intent.putExtra("sendUrl2", responseURL
				+ "?action=clickAd" + param_s);
		intent.setClass(act, ShowAD.class);
		act.startActivity(intent);
		act.overridePendingTransition(R.anim.in_from_buttom, 0);  

	}

	public void getRequest2(String URLString) {

		// Failures are ignored, so isOK stays false and a pending show request never opens.
		HttpUtil.post(URLString, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error) {
			}

			@Override
			public void onSuccess(String content) {
				if (content.isEmpty() == false) {
					// response fields are separated by "|||"
					String[] fields = content.split("\\|\\|\\|");
					// A reply with fewer than nine fields leaves all previous ad state unchanged;
					// any fields past the ninth are only logged.
					if (fields.length < 9) {
						return;
					}
					the_ad = fields[0];
					adAppUrl = fields[1];
					adId = fields[2];
					AdAppId = fields[3];
					securekey = fields[4];
					appUrl = fields[5];
					sbReward = fields[6];
					width = fields[7];
					height = fields[8];

					param_s = "&appId=" + appID + "&deviceType=1"
							+ "&orientationType="
							+ orientationtype + "&locale=" + locale
							+ "&language=" + language + "&model=" + model
							+ "&systemversion=" + systemversion + "&sdkver="
							+ sdkver + "&deviceid=" + deviceid + "&network="
							+ network + "&adId=" + adId + "&securekey="
							+ securekey;
					// isOK is set even if the file write below fails, since that failure is only
					// printed.
					isOK=true;
					
					for (int i = 0; i < fields.length; i++) {
						// the secure key is kept out of the log
						if (i == 4) {
							continue;
						}
						Log.e("", "i:" + i + " " + fields[i]);
					}
					
					// Each reply overwrites the file with the latest ad markup.
					try (FileWriter writer = new FileWriter(fileLoad1)) {
						writer.write(the_ad);
						writer.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Opens an ad that was requested before the reply arrived.
					if(isShow==true) {
						isShow=false;
						adshow();
					}

				}
			};

			@Override
			public void onFinish() {

			}

		});
	}

	/**
	 * Euclid's algorithm: (640, 360) → (360, 280) → (280, 80) → (80, 40) → (40, 0) gives 40;
	 * swapped arguments just add one step.
	 */
	private static int findGCD(int number1, int number2) {

		if (number2 == 0) {
			return number1;
		}

		return findGCD(number2, number1 % number2);
	}

	/**
	 * One static client is shared by every instance; the static block sets the 11-second timeout
	 * before any request can use it.
	 */
	public static class HttpUtil {
		public static AsyncHttpClient client = new AsyncHttpClient();
		static {
			client.setTimeout(11000);
		}

		public static void get(String urlString, AsyncHttpResponseHandler res) {
			client.get(urlString, res);
		}

		public static void post(String urlString, AsyncHttpResponseHandler res) {
			client.post(urlString, res);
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

	WindowManager windowManager = null;
	/**
	 * Like adsHandler, this is bound to the constructing thread's Looper; it reads the "value"
	 * string from each message's Bundle.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			String val = data.getString("value");
		}
	};
	/**
	 * Posts a message carrying a "value" string to handler when run.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", "请求结果");
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};
	
	

}
