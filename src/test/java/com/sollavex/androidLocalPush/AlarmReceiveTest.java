/*
 * Checks the plug-in's behaviour through Robolectric's shadow alarm, notification and activity
 * managers. The tests cover scheduling one RTC alarm per push id with its data as intent extras,
 * replacing and removing alarms by id, posting a notification when an alarm fires in the
 * background, clearing it with CancelAll, the foreground test, and a malformed date. Before each
 * test, a freshly set-up activity is installed as Unity's current activity. The helpers wrap the
 * shadows, and fireAlarmWhileGameIs fixes the required order: register, set the process list, send
 * the alarm, then idle the looper.
 */
package com.sollavex.androidLocalPush;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiveTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own plug-in.
     */
    private final AlarmReceive plugin = new AlarmReceive();
    private Context game;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        game = UnityPlayer.currentActivity;
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void regist(String pushID, String title) {
        // A date in 2099 keeps the trigger in the future; the colour is alpha 200, red 10, green
        // 20, blue 30.
        plugin.RegistLocalNotification(pushID, "key" + pushID, title, "Message", "2099/3/14/9/30", 200, 10, 20, 30);
    }

    private RunningAppProcessInfo process(String name, int importance) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, null);
        info.importance = importance;
        return info;
    }

    private void setProcesses(RunningAppProcessInfo... list) {
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(list));
    }

    private Intent onlyAlarmIntent() {
        // Asserting exactly one alarm is how the replace and remove tests prove the old alarm is
        // gone.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
    }

    private void fireAlarmWhileGameIs(int importance) throws Exception {
        regist("5", "Title");
        setProcesses(process(game.getPackageName(), importance));
        alarms.getScheduledAlarms().get(0).operation.send();
        // Delivers the broadcast to the receiver; without this no notification would be posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registSetsOneRtcAlarmAtTheDatesMinuteAndReplacesItForTheSamePushId() {
        regist("5", "Title");

        assertEquals(AlarmManager.RTC, alarms.getScheduledAlarms().get(0).type);
        // GregorianCalendar months are 0-based, so 2 is March, matching the "3" in the date
        // string.
        assertEquals(new GregorianCalendar(2099, 2, 14, 9, 30).getTimeInMillis(),
                alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        Bundle x = onlyAlarmIntent().getExtras();
        String extras = "";
        // Bundle.get returns Object, so the int extras concatenate as plain numbers; each value is
        // followed by a space, hence the trailing space expected.
        for (String key : "Title Message PushId NotificationKey Alpha Red Green Blue".split(" ")) extras += x.get(key) + " ";
        assertEquals("Title Message 5 key5 200 10 20 30 ", extras);

        regist("5", "New title");
        assertEquals("New title", onlyAlarmIntent().getStringExtra("Title"));
    }

    @Test
    public void removeTakesOnlyThatPushIdsAlarmAway() {
        regist("5", "Five");
        regist("6", "Six");

        plugin.RemoveLocalNotification("5");

        assertEquals("Six", onlyAlarmIntent().getStringExtra("Title"));
    }

    @Test
    public void alarmInTheBackgroundPostsTheNotification() throws Exception {
        fireAlarmWhileGameIs(IMPORTANCE_CACHED);
        // Calls the receiver directly with only a PushId extra, bypassing the alarm.
        plugin.onReceive(game, new Intent().putExtra("PushId", 6)); // must not change 5's tap

        Notification n = notifications.getNotification(5);
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Message", n.tickerText.toString());
        assertEquals("push_icon", game.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        // Alpha 200 is not kept: Color.rgb(10, 20, 30) is 0xff0a141e.
        assertEquals(Color.rgb(10, 20, 30), n.color); // Android drops a custom colour's alpha.
        // Masking checks that auto-cancel is set without caring about other flags.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        // Exact equality means sound only, with no vibration or lights defaults.
        assertEquals(Notification.DEFAULT_SOUND, n.defaults);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(5, tap.getIntExtra("PushId", 0));
        assertEquals("key5", tap.getStringExtra("NotificationKey"));
    }

    @Test
    public void cancelAllClearsThePostedNotifications() throws Exception {
        fireAlarmWhileGameIs(IMPORTANCE_CACHED);
        assertEquals(1, notifications.size());

        plugin.CancelAll();

        assertEquals(0, notifications.size());
    }

    @Test
    public void onlyTheGameInTheForegroundCountsAsRunning() throws Exception {
        String name = game.getPackageName();
        // An empty process list means not running.
        setProcesses();
        assertFalse(AlarmReceive.isRunningProcess(game, name));
        // Another foreground process listed first does not matter; the game's own entry is found
        // by name.
        setProcesses(process("com.android.launcher", IMPORTANCE_FOREGROUND), process(name, IMPORTANCE_FOREGROUND));
        assertTrue(AlarmReceive.isRunningProcess(game, name));
        // Visible is not enough; only foreground importance counts as running.
        setProcesses(process(name, RunningAppProcessInfo.IMPORTANCE_VISIBLE));
        assertFalse(AlarmReceive.isRunningProcess(game, name));

        fireAlarmWhileGameIs(IMPORTANCE_FOREGROUND);
        // While the game is in the foreground the fired alarm posts nothing.
        assertEquals(0, notifications.size());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void dateWithFewerThanFiveFieldsThrows() {
        // Only four slash-separated fields are given, so reading the fifth (minute) throws.
        plugin.RegistLocalNotification("5", "key5", "Title", "Message", "2099/3/14/9", 255, 0, 0, 0);
    }
}
