/*
 * Static bridge between Unity and Google Cloud Messaging. It registers or unregisters the device
 * on an AsyncTask worker thread and reports the outcome with UnitySendMessage to the Unity object
 * named in gameObjectName. Callers must set sendID and gameObjectName before calling Registrar or
 * UnRegistrar. Results arrive as Unity callbacks, not as return values.
 */
package com.selvevik.gcm;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GCMBind 
{
	public static String sendID;
	public static String gameObjectName;
	public static String registrationID;
	
	/**
	 * Makes up to three registration attempts back to back, with no delay, and stops at the first
	 * one that returns an ID.
	 */
	public static void Registrar() 
    {
		Log.d("GCMBind", "Registrar");
    	AsyncTask<Void, Void, Void> registerTask = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				String errorMessage = "";
				String msg = "";

				Activity activity = UnityPlayer.currentActivity;
				
				// retry counts failed attempts. The first failure makes it 1 and the second 2, and
				// the third reaches 3 and ends the loop.
				int retry = 0;
				while(true) {
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
						Log.v("GCMBind", "sendID" + sendID);
						msg = gcm.register(sendID);
					} catch (Throwable e) {
						Log.d("GCMBind", "Push register is failed" + e.getMessage());
						errorMessage =  e.getMessage();
					}
					// msg stays "" when register throws, so that attempt counts as failed.
					// errorMessage keeps only the latest failure's text, and that text is what
					// Unity receives.
					if (!msg.equals("")) {
						Log.d("GCMBind", "Found RegistrationID : " + msg);
						break;
					}

					retry++;
					
					if(retry == 3)
						break;					
				}
				
				// An empty msg here means all three attempts failed.
				if (TextUtils.isEmpty(msg)) {
					// 등록실패
					Log.v("GCMBind", "remoteRegistrationDidFail" + errorMessage);
					UnityPlayer.UnitySendMessage(gameObjectName,"remoteRegistrationDidFail", errorMessage);
				}
				else {
					//등록성공 (msg : registrationID)
					Log.v("GCMBind", "remoteRegistrationDidSucceed");
					UnityPlayer.UnitySendMessage(gameObjectName, "remoteRegistrationDidSucceed", msg);
				}
				return null;
			}   		
    	};
    	
    	registerTask.execute();
    }
    
	/**
	 * Makes a single unregister attempt. Its outcome reaches Unity as the success or failure
	 * callback.
	 */
	public static void  UnRegistrar() throws IOException  {
    	Log.d("GCMBind", "UnRegistrar");
    	AsyncTask<Void, Void, Void> unregisterTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Activity activity = UnityPlayer.currentActivity;
				
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
				try 
				{
					// On IOException Unity receives remoteUnRegistrationDidFail with the error.
					gcm.unregister();
					UnityPlayer.UnitySendMessage(gameObjectName, "remoteUnRegistrationDidSucceed", "Unregistered");
				}
				catch (IOException ex) 
				{
					Log.d("GCMBind", "Push unregister is failed");
					UnityPlayer.UnitySendMessage(gameObjectName, "remoteUnRegistrationDidFail", ex.getMessage());
				}
				return null;
			}
    	};
    	unregisterTask.execute();
    }
}
