/*
 * Builds web page addresses with query parameters taken from the default shared preferences, then
 * opens them through a VIEW intent. It also stores the player and game values those parameters
 * read. The save and set methods each write one value under a fixed key with a synchronous commit.
 * buildLocalParam, buildParams and buildReportParams read the same keys back, falling back to
 * empty strings or the device locale. The open methods append those parameters after a '?' and
 * hand the result to showPage. Everything goes through the static curActivity, so getIntance must
 * first run with a usable activity.
 */
package com.zallavio.sdk.android_lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ZallaVio.UnityPlugin.ServerPushNotification.ISGCMRegistration;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class ISUtility {

	/*<member variable>*/
	private static final String TAG = ISUtility.class.getSimpleName();
	/**
	 * Shared instance; only the first getIntance call creates it.
	 */
	private static ISUtility instance = null;

	/**
	 * Set only by the constructor. Every preferences lookup, locale read and startActivity call
	 * uses it.
	 */
	public static Activity curActivity;
	/*</member variable>*/

	/*<Extra variable>*/
	boolean mEnableDebug = false;
	/**
	 * Sent as sdk_version in the report parameters but not included in the hash.
	 */
	private static final String SDKVERSION = "1.0.4";
	/*</Extra variable>*/

	/*<static methods>*/
	private ISUtility(Activity activity) {
		curActivity = activity;
	}

	/**
	 * Later calls return the first instance and ignore their argument, so curActivity keeps the
	 * activity passed on the first call.
	 */
	public static ISUtility getIntance(Activity activity) {
		if (instance == null) {
			instance = new ISUtility(activity);
		}
		return instance;
	}
	/*</static methods>*/

	/*<Extra functions>*/
	void Log(String msg){
    	// Messages are dropped unless EnableDebug was called on this instance; nothing here sets
    	// the flag back to false.
    	if(mEnableDebug){
    		Log.d(TAG, msg);
    	}
    }
	
	public void EnableDebug() {
		mEnableDebug = true;
	}
	
	void Init(){
    	Log("Init");
    	if(UnityPlayer.currentActivity == null)
    		Log("UnityPlayer.currentActivity is null");
    	else
    		Log("UnityPlayer.currentActivity is ok");
    	
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() {
			}
    	}); 
    }
	/*</Extra functions>*/
	
	
	public void openActivityPage(String url) {
		// A null or empty url falls back to a fixed redirect page; the query is appended the same
		// way in both cases.
		if (url == null || url.isEmpty()) {
			url = "https://www.gameportal.example/api-SdkRedirect.html";
		}
		
		// Example: with locale stored as en_US and client_id abc, this appends
		// ?locale=en_US&client_id=abc&type=activity&global=1. A '?' is always added, so a url that
		// already has a query gets a second one.
		url += "?" + buildLocalParam() + "&" + buildParams("activity");

		showPage(url);
	}

	public void openNewsPage(String url) {
		if (url == null || url.isEmpty()) {
			url = "https://www.gameportal.example/api-SdkRedirect.html";
		}
		
		// Same as openActivityPage except that type is news.
		url += "?" + buildLocalParam() + "&" + buildParams("news");
		
		showPage(url);
	}

	private String buildLocalParam() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		Locale current = curActivity.getResources().getConfiguration().locale;
		
		String params = "";
		// A stored locale wins over the configuration locale, whose toString gives forms such as
		// en_US.
		params += "locale="+Uri.encode(sp.getString("locale", current.toString()));
		
		return params;
	}
	
	private String buildParams(String type) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		
		String client_id = sp.getString("client_id", "");
		String global = "1";
		
		String params = "";
		// client_id is percent-encoded, but type and global are appended raw; the callers here
		// pass only the plain words activity and news.
		params += "client_id="+Uri.encode(client_id)+"&type="+type+"&global="+global;
		
		return params;
	}
	
	public void openReportPage(String url, String options) {
		if (url == null || url.isEmpty()) {
			url = "https://www.gameportal.example/mobile-servicereport.html";
		}
		
		// Unlike the other open methods, no separate locale or type parameter is added;
		// buildReportParams puts locale in its own list.
		url += "?" + buildReportParams(options);
		
		showPage(url);
	}
	
	/**
	 * Uses an implicit VIEW intent in the BROWSABLE category, so the system picks the handler.
	 * startActivity throws ActivityNotFoundException if no app can handle the address.
	 */
	private void showPage(String url) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.BROWSABLE");
		Uri uri = Uri.parse(url);
		Log("Intent URL: " + uri.toString());
		intent.setData(uri);
		curActivity.startActivity(intent);
	}
	
	private String buildReportParams(String options) {
		// Each stored value defaults to an empty string when its key was never saved.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		
		String sdk = "1";
		String sdk_version = SDKVERSION;
		String game_version = sp.getString("game_version", "");
		String game_build = sp.getString("game_build", "");
		String client_id = sp.getString("client_id", "");
		// The is_game_uid key, written by saveISGameUid, is sent as uid; game_uid is a separate
		// key written by saveGameUid.
		String uid = sp.getString("is_game_uid", "");
		String login_platform = sp.getString("login_platform", "");
		String login_uid = sp.getString("login_uid", "");
		String game_uid = sp.getString("game_uid", "");
		String nickname = sp.getString("nickname", "");
		String area_id = sp.getString("area_id", "");
		String area_name = sp.getString("area_name", "");
		String server_id = sp.getString("server_id", "");
		String server_name = sp.getString("server_name", "");
		
		Locale current = curActivity.getResources().getConfiguration().locale;
		String locale = sp.getString("locale", current.toString());
		String device = getDevice();
		String platform = "Android";
		String system_version = android.os.Build.VERSION.RELEASE;
		// Whole seconds since the epoch, truncated by integer division.
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		// Hash input is the plain concatenation with no separator. For example, client_id abc, an
		// empty uid, game_uid 7 and ts 100 give the string abc7100.
		String hash = md5(client_id+uid+game_uid+ts);
		
		String params = "";
		// sdk, platform and ts are appended unencoded because they are fixed words or digits; the
		// hash is lowercase hex, so it needs no encoding either.
		params += "sdk="+sdk+"&sdk_version="+sdk_version+"&game_version="+Uri.encode(game_version)+"&game_build="+Uri.encode(game_build)+"&client_id="+Uri.encode(client_id);
		params += "&uid="+Uri.encode(uid)+"&login_platform="+Uri.encode(login_platform)+"&login_uid="+Uri.encode(login_uid)+"&game_uid="+Uri.encode(game_uid)+"&nickname="+Uri.encode(nickname);
		params += "&area_id="+Uri.encode(area_id)+"&area_name="+Uri.encode(area_name)+"&server_id="+Uri.encode(server_id)+"&server_name="+Uri.encode(server_name);
		// options is sent as the "note" parameter. Stored and device values are percent-encoded;
		// the hash is taken over the values as stored.
		params += "&locale="+Uri.encode(locale)+"&device="+Uri.encode(device)+"&platform="+platform+"&system_version="+Uri.encode(system_version)+"&ts="+ts+"&hash="+hash+"&note="+Uri.encode(options);
		
		return params;
	}
	
	/**
	 * Returns a comma-joined line such as Android,M1,p1,13,33 (model, product, release, API
	 * level). The caller encodes it because a model name can contain spaces or commas.
	 */
	private String getDevice() {
		String Model = android.os.Build.MODEL;
		String Product = android.os.Build.PRODUCT;
		String OS_VERSION = android.os.Build.VERSION.RELEASE;
		int SDK_VERSION = android.os.Build.VERSION.SDK_INT;
		
		return "Android,"+Model+","+Product+","+OS_VERSION+","+SDK_VERSION;
	}
	
	/**
	 * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters. Both checked
	 * exceptions are rethrown unchecked, so callers need no try block.
	 */
	private String md5(String string) {
	    byte[] hash;
	    try {
	        hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
	    } catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }
	    StringBuilder hex = new StringBuilder(hash.length * 2);
	    for (byte b : hash) {
	        // Integer.toHexString drops leading zeros, so byte 0x0a would give one digit; the
	        // padding keeps every byte at two characters. Masking with 0xFF turns -1 into 255 (ff)
	        // instead of ffffffff.
	        if ((b & 0xFF) < 0x10) hex.append("0");
	        hex.append(Integer.toHexString(b & 0xFF));
	    }
	    return hex.toString();
	}
	
	/**
	 * commit writes to disk synchronously before returning; the ISGameLite wrappers call these
	 * savers on the UI thread.
	 */
	public void saveGameVersion(String version) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("game_version", version);
		editor.commit(); 
	}
	
	public void saveGameBuild(String build) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("game_build", build);
		editor.commit(); 
	}
	
	public void saveClientId(String clientId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("client_id", clientId);
		editor.commit(); 
	}
	
	public void saveISGameUid(String uid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("is_game_uid", uid);
		editor.commit();
	}
	
	public void saveLoginPlatform(String platform) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("login_platform", platform);
		editor.commit();
	}
	
	public void saveLoginUid(String uid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("login_uid", uid);
		editor.commit();
	}
	
	public void saveGameUid(String uid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("game_uid", uid);
		editor.commit();
		// register for push messages when no registration id is stored yet
		ISGCMRegistration register = new ISGCMRegistration();
		String regId = register.getRegistrationId(curActivity);
		// Only an exact empty string triggers registration; any other value, including null, skips
		// it.
		if ("".equals(regId)) {
			register.Registar("YOUR_GCM_SENDER_ID");
		}
	}
	
	public void saveNickname(String nickname) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("nickname", nickname);
		editor.commit();
	}
	
	public void saveAreaID(String aid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("area_id", aid);
		editor.commit();
	}
	
	public void saveAreaName(String aname) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("area_name", aname);
		editor.commit();
	}
	
	public void saveServerID(String sid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("server_id", sid);
		editor.commit();
	}
	
	public void saveServerName(String name) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("server_name", name);
		editor.commit();
	}
	
	/**
	 * The stored value overrides the device locale in both buildLocalParam and buildReportParams.
	 */
	public void setLocale(String locale) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("locale", locale);
		editor.commit();
	}
	
}
