/*
 * Drives the plug-in once under Robolectric the way the game would, then prints what a player
 * would see. It registers two notifications and removes one, lists the game's process as cached,
 * and fires every remaining scheduled alarm. It then prints each posted notification, with the
 * activity and extras a tap would deliver, and finally calls CancelAll and prints how many
 * notifications are left. The process list must be set before the alarms are sent, and the main
 * looper must be idled afterwards so the queued broadcasts reach the receiver.
 */
package com.sollavex.androidLocalPush;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Collections;
import java.util.Date;

/** Plays Unity's part once; the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiveExample {
    @Test
    public void run() throws Exception {
        // Builds the activity through its full setup lifecycle and publishes it as the current
        // activity before any plug-in call.
        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Context game = UnityPlayer.currentActivity;
        AlarmReceive plugin = new AlarmReceive();
        // The date string is year/month/day/hour/minute, with a 1-based month; the four numbers
        // are alpha, red, green and blue, so 240, 160, 40 should print as colour fff0a028.
        plugin.RegistLocalNotification("7", "bonus", "World 2048", "Your bonus is ready", "2031/3/14/9/30", 255, 240, 160, 40);
        plugin.RegistLocalNotification("8", "back", "World 2048", "Come back", "2031/3/15/20/0", 255, 40, 120, 240);
        // Only push id 7's alarm remains, so the loop below fires one alarm.
        plugin.RemoveLocalNotification("8");

        // The host's process list: the game is in the background.
        RunningAppProcessInfo process = new RunningAppProcessInfo(game.getPackageName(), 1, null);
        // Any importance other than foreground lets the plug-in post; with the game in the
        // foreground nothing is posted.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Date prints the trigger time in the JVM's default time zone.
            System.out.println("alarm at " + new Date(alarm.getTriggerAtMs()));
            alarm.operation.send();
        }
        // Runs the broadcasts queued by send(), which invokes the receiver and posts the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifier = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : notifier.getActiveNotifications()) {
            Notification n = posted.getNotification();
            // The saved intent is what tapping the notification would start.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("notification " + posted.getId() + ": " + n.extras.get(Notification.EXTRA_TITLE)
                    + " / " + n.extras.get(Notification.EXTRA_TEXT)
                    + ", icon " + game.getResources().getResourceEntryName(n.getSmallIcon().getResId())
                    + ", colour #" + Integer.toHexString(n.color) + ", tap opens " + tap.getComponent().getClassName()
                    + " with PushId " + tap.getIntExtra("PushId", -1) + ", NotificationKey " + tap.getStringExtra("NotificationKey"));
        }
        plugin.CancelAll();
        // Expected to print 0, since CancelAll clears posted notifications.
        System.out.println("left after CancelAll: " + notifier.getActiveNotifications().length);
    }
}
