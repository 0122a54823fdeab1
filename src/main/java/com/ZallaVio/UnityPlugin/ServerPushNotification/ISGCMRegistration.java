/*
 * Registers the device with Google Cloud Messaging and passes the registration ID to a Unity
 * callback. The constructor gets the GCM instance, and Registar checks Play Services and then
 * either reuses an ID saved in SharedPreferences or registers on a background thread. A saved ID
 * counts only while the app's version code matches the one stored beside it. The caller must set
 * sUnityCallBackObjectName and sFnOnFinishRegName before calling Registar.
 */
package com.ZallaVio.UnityPlugin.ServerPushNotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

public class ISGCMRegistration
{
	private static final String TAG = "ZallaVio_GoogldCloudRegistration";
	private static final String PROPERTY_APP_VERSION = "IS_K3_AppVersion";
	private static final String PROPERTY_REG_ID = "IS_K3_Registration_ID";

	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Registar skips only when both names are empty, while returnRegistrationResult sends when
	 * either one is set.
	 */
	public String sUnityCallBackObjectName = "";
	public String sFnOnFinishRegName = "";

	/**
	 * Written by the background registration thread and read when the ID is sent to Unity and when
	 * it is stored.
	 */
	private String m_sRegID = "";
	private GoogleCloudMessaging gcm = null;
	private boolean bSystemAvailable = false;
	private Context context = null;

    /**
     * If GoogleCloudMessaging.getInstance throws, bSystemAvailable stays false and every later
     * Registar call returns without doing anything.
     */
    public ISGCMRegistration()
    {
		context = Define.UnityActivityContext();
    	try
    	{
			gcm = GoogleCloudMessaging.getInstance(context);			
			bSystemAvailable = true;
		}
		catch (Exception e)
		{
			Log.d(TAG, e.toString());
			bSystemAvailable = false;
		}
    }

	public void Registar(String sSenderID)
	{
		if (bSystemAvailable) {
			if (sUnityCallBackObjectName.isEmpty() == true && sFnOnFinishRegName.isEmpty() == true) {
				Log.d(TAG, "Unity Object or CallBack Funtion does not assigned.");
			}
			else {
				Log.d(TAG, "Sender Id: " + sSenderID);

				if (sSenderID.isEmpty() == false) {
					if (checkPlayServices()) {
						Log.d(TAG, "Sender Id: " + sSenderID);
						m_sRegID = getRegistrationId(context);

						// An empty result means no saved ID or a changed version, which starts a
						// fresh registration; otherwise the saved ID goes to Unity at once on the
						// calling thread.
						if (m_sRegID.isEmpty()) {
							Log.d(TAG, "save reg id is empty.");
							registerInBackground(sSenderID);
						}
						else {
							returnRegistrationResult();
						}
					} else {
						Log.d(TAG, "No vaild Google Play Services APK found.");
					}

				}
				else {
					Log.d(TAG, "Sender ID is Empty");
				}
			}
		}
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. A recoverable error shows the resolution
	 * dialog and returns false, so that Registar call stops; exceptions are logged and also give
	 * false.
	 */
	private boolean checkPlayServices() 
	{
		boolean bResult = false;
		try 
		{
        	int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Define.UnityPlayerActivity());

            Log.d(TAG, "Result: " + result);
        	if (result != ConnectionResult.SUCCESS)
        	{
        		if (GooglePlayServicesUtil.isUserRecoverableError(result))
        		{
	                GooglePlayServicesUtil.getErrorDialog(result, Define.UnityPlayerActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
        		}
        		else
        		{
        			Log.d(TAG, "This Device is not supported with Google Play Services.");
        		}
	        }
        	else
        	{
	        		bResult = true;
	        }

		}
		catch(Exception e)
		{
			Log.d(TAG, e.toString());
		}
	    return bResult;
	}

	/**
	 * Returns "" when nothing is saved or the saved version code differs from the current one; a
	 * missing version reads as Integer.MIN_VALUE, which does not match an ordinary versionCode.
	 */
	public String getRegistrationId(Context context) 
	{
    	String registrationId = "";

    	SharedPreferences prefs = getGCMPreferences(context);
    	registrationId = prefs.getString(PROPERTY_REG_ID, "");
    	if (registrationId.isEmpty())
    	{
            Log.d(TAG, "Registration is not found");
            registrationId = "";
        }
    	else
    	{
    	    // Check if app was updated; if so, clear the registration ID.
    	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    	    int currentVersion = getAppVersion(context);
    	    if (registeredVersion != currentVersion) 
    	    {
    	        Log.d(TAG, "App version is changed.");
    	        registrationId = "";
    	    }
    	}

    	return registrationId;
	}

	/**
	 * gcm.register blocks, so it runs on its own thread. The outer try only covers starting that
	 * thread; failures inside it are logged there.
	 */
	private void registerInBackground(String sSenderID) 
	{
		Log.d(TAG, "Start Registration in Background");
		if (gcm != null)
		{
			try 
			{
				Thread t = new Thread(new Runnable() {
					public void run() {
						Log.d(TAG, " run start!");
						try 
						{
							m_sRegID = gcm.register(sSenderID);
			            	Log.d(TAG, " Registration is finished: " + m_sRegID);
			            	// Unity gets the ID before it is saved, so a storing failure is logged
			            	// by the thread's catch after Unity already has the ID.
			            	returnRegistrationResult();
			            	storeRegistrationId(context);
						} 
						catch (Exception e)
						{
							Log.d(TAG, e.toString());
						}						
					}
				});
				
				t.start();
			}
			catch (Exception e)
			{
				Log.d(TAG, e.toString());
			}
		}
		else
		{
			Log.d(TAG, "registerInBackground(): gcm is null");
		}
		
	}
	
	private void returnRegistrationResult()
	{
		if ( sUnityCallBackObjectName.isEmpty() == false || sFnOnFinishRegName.isEmpty() == false)
		{
			UnityPlayer.UnitySendMessage(sUnityCallBackObjectName, sFnOnFinishRegName, m_sRegID);
		}
	}

	/**
	 * Saves the ID together with the current version code so getRegistrationId can detect an app
	 * update; commit writes synchronously on the calling thread.
	 */
	private void storeRegistrationId(Context context) 
	{
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.d(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, m_sRegID);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}

	/**
	 * Any failure becomes a RuntimeException; from getRegistrationId it reaches Registar's caller,
	 * and in the registration thread it is caught and logged.
	 */
	private int getAppVersion(Context context)
	{
	    try 
	    {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    }
	    catch (Exception e)
	    {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	private SharedPreferences getGCMPreferences(Context context)
	{
	    // Preferences file named after the class's simple name, private to the app.
	    return context.getSharedPreferences(ISGCMRegistration.class.getSimpleName(),  Context.MODE_PRIVATE);
	}




}
