/*
 * Handles GCM intents started by GCMBroadcastReceiver. For the plain message type, it sends all
 * intent extras to Unity as one JSON string and posts a system notification carrying the "message"
 * extra. Other message types skip both steps. Every intent, whatever its type, ends with
 * GCMBroadcastReceiver.completeWakefulIntent.
 */
package com.selvevik.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService
{
	public GCMIntentService()
	{
		// IntentService uses this name for its worker thread, on which onHandleIntent runs one
		// intent at a time.
		super("GCM");
	}
	
	@Override
    protected void onHandleIntent(Intent intent) 
    {
		Log.d("GcmIntentService", "onHandleIntent" + intent.getStringExtra("message") );
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		String messageType = gcm.getMessageType(intent);
		Log.d("GcmIntentService", "messageType=" + messageType );
		// "gcm" is the type GoogleCloudMessaging reports for ordinary messages, as opposed to
		// send-error or deleted notices.
		if ("gcm".equals(messageType)) 
		{
			Bundle b = intent.getExtras();
			String message = toJson(b).toString();
            try
            {
    			UnityPlayer.UnitySendMessage(GCMBind.gameObjectName, "remoteNotificationWasReceived", message);
    			
    		}catch(UnsatisfiedLinkError e)
    		{
    			Log.d("GCMBind", "UnsatisfiedLinkError");
    		} finally{
                generateNotification(this, intent.getStringExtra("message"));
            }
		}
		
        // Runs for every intent, so the wakeful start made by the receiver is always completed.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
	
	/**
	 * Each extra is copied under its own key with its value as-is. A value JSONObject rejects,
	 * such as a NaN double, throws JSONException and is silently dropped.
	 */
	private JSONObject toJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
				json.put(key, bundle.get(key));
			} catch (JSONException e) {
			}
        }
        return json;
    }
	
	private static void generateNotification(Context context, String message) {
		Log.d("GCMBind", "package name = " + context.getPackageName() );
        long when = System.currentTimeMillis();
        
        // The drawable is looked up by name. getIdentifier returns 0 when no such resource exists,
        // which selects the app icon instead.
        int icon = context.getResources().getIdentifier("icon_noti", "drawable", context.getPackageName());
        if (icon == 0) icon = context.getApplicationInfo().icon;
        Log.d("GCMBind", "icon:" + icon);
        
        NotificationManager notificationManager = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        
        // The launch intent with CLEAR_TOP and SINGLE_TOP brings a running instance of the app
        // forward instead of stacking a new one.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try
        {
        	ai = pm.getApplicationInfo( context.getPackageName(), 0);
        }
        catch( final PackageManager.NameNotFoundException e)
        {
        	ai = null;
        }
        // Falls back to "(unknown)" when the package lookup fails.
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        notification.setLatestEventInfo(context, applicationName, message, intent);
        // FLAG_AUTO_CANCEL dismisses the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Every notification uses id 0, so a new message replaces the one already shown instead of
        // adding another.
        notificationManager.notify(0, notification);
    }
}
