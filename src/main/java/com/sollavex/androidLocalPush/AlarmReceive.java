/*
 * Schedules local notifications through AlarmManager from the current Unity activity, and posts
 * them when the alarm broadcast arrives, unless the app's process is in the foreground.
 * RegistLocalNotification packs the title, message, key and colour into extras of an intent aimed
 * back at this receiver, using pushID as the request code. RemoveLocalNotification rebuilds a
 * PendingIntent with that same request code to cancel the alarm. onReceive reads the extras back
 * and posts a notification whose id is PushId. Both scheduling methods rely on
 * UnityPlayer.currentActivity being set.
 */
package com.sollavex.androidLocalPush;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;
import java.util.List;

public class AlarmReceive extends BroadcastReceiver {
	public void RegistLocalNotification(String pushID, final String pushKey, String title, String message, String date, final int alpha, final int red, final int green, final int blue) {
	    Calendar calendar = Calendar.getInstance(); // To get SystemTime
	    Log.d("sollavex_push", date);
	    // The date must have five numeric fields separated by slashes: year, month, day, hour and
	    // minute; fewer fields or non-numeric text throws before any alarm is set.
	    String[] datetime = date.split("/");
	    calendar.set(Calendar.YEAR, Integer.parseInt(datetime[0]));
	    // Calendar months count from zero, so a month field of 12 is stored as 11.
	    calendar.set(Calendar.MONTH, Integer.parseInt(datetime[1]) - 1);
	    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(datetime[2]));
	    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(datetime[3]));
	    calendar.set(Calendar.MINUTE, Integer.parseInt(datetime[4]));
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	 
	    AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
	    Intent myIntent = new Intent(UnityPlayer.currentActivity, AlarmReceive.class);
	    myIntent.putExtra("Title", title);
	    myIntent.putExtra("Message", message);
	    myIntent.putExtra("PushId", Integer.parseInt(pushID));
	    myIntent.putExtra("NotificationKey", pushKey);
	    myIntent.putExtra("Alpha", alpha);
	    myIntent.putExtra("Red", red);
	    myIntent.putExtra("Green", green);
	    myIntent.putExtra("Blue", blue);
	 
	    // The request code from pushID identifies this alarm, and FLAG_UPDATE_CURRENT replaces the
	    // extras of an existing PendingIntent with the same code.
	    PendingIntent pending = PendingIntent.getBroadcast(UnityPlayer.currentActivity, Integer.parseInt(pushID), myIntent, 
	            PendingIntent.FLAG_UPDATE_CURRENT);
	    // Cancelling first drops any earlier alarm for the same pushID, so re-registering
	    // reschedules it rather than adding a second one.
	    alarmManager.cancel(pending);
	    // RTC uses wall-clock time and does not wake the device, and a time already past fires at
	    // once.
	    alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pending);
	}
	
	public void RemoveLocalNotification(String pushID) {
		Intent myIntent = new Intent(UnityPlayer.currentActivity, AlarmReceive.class);
	    AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
	    
	    // The extras are not part of PendingIntent matching, so this bare intent with the same
	    // component and request code still finds the scheduled alarm.
	    PendingIntent pending = PendingIntent.getBroadcast(UnityPlayer.currentActivity, Integer.parseInt(pushID), myIntent,
	    		PendingIntent.FLAG_UPDATE_CURRENT);
	    alarmManager.cancel(pending);
	}
	
	public void CancelAll() {
		// Clears every notification this app has posted, but leaves scheduled alarms pending.
		NotificationManager nm = (NotificationManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(UnityPlayerActivity.NOTIFICATION_SERVICE);
	    nm.cancelAll();
	}
	
	@Override
	public void onReceive(Context mContext, Intent mIntent) {
		/*App Executed = Return*/
        if(isRunningProcess(mContext, mContext.getPackageName())){
            Log.d("sollavex_push","App is Running");
            return;
        }
        
        /*Build the notification*/
        NotificationManager notifier = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // A tap opens UnityPlayerActivity and carries PushId and NotificationKey so the game can
        // tell which notification was opened.
        Intent intent = new Intent(mContext,UnityPlayerActivity.class);
        Log.d("FTS_Push", "Push ID : " + mIntent.getIntExtra("PushId", 0));
        intent.putExtra("PushId", mIntent.getIntExtra("PushId", 0));
        Log.d("FTS_Push", "Notification Key" + mIntent.getStringExtra("NotificationKey"));
        intent.putExtra("NotificationKey", mIntent.getStringExtra("NotificationKey"));
        // Using PushId as the request code keeps each notification's tap extras apart, and a
        // missing PushId falls back to 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mIntent.getIntExtra("PushId", 0), intent, PendingIntent.FLAG_UPDATE_CURRENT); 
        
        // getIdentifier returns 0 when the drawable name is not found.
        int smallIconID = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  
        	smallIconID = mContext.getResources().getIdentifier("push_icon", "drawable", mContext.getPackageName());
        else 
        	smallIconID = mContext.getResources().getIdentifier("app_icon", "drawable", mContext.getPackageName());
          
        // Missing colour extras give opaque grey, argb(255, 128, 128, 128).
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
        .setTicker(mIntent.getStringExtra("Message"))
        .setContentTitle(mIntent.getStringExtra("Title"))
        .setContentText(mIntent.getStringExtra("Message"))
        .setSmallIcon(smallIconID)
        .setColor(Color.argb(mIntent.getIntExtra("Alpha", 255), mIntent.getIntExtra("Red", 128), mIntent.getIntExtra("Green", 128), mIntent.getIntExtra("Blue", 128)))
        .setWhen(System.currentTimeMillis())
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_SOUND);
                
        // A later alarm with the same PushId replaces the notification already shown.
        notifier.notify(mIntent.getIntExtra("PushId", 0), builder.build());
	}

	 
	/**
	 * Returns true only when a process named exactly packageName has foreground importance, so a
	 * backgrounded app still gets the notification.
	 */
	public static boolean isRunningProcess(Context mContext, String packageName)
	 {
		ActivityManager actMng = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appList = actMng.getRunningAppProcesses();
		// if nothing running, we just return false
		if(appList == null || appList.isEmpty()) return false;
		for (ActivityManager.RunningAppProcessInfo app : appList)
			if (app.processName.equals(packageName) && app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return true;
		return false;
	}
}
