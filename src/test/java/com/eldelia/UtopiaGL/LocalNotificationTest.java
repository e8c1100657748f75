/*
 * Checks local notifications from scheduling to the posted notification and the intent it opens.
 * In these tests each utLocalNotificationManager.Register call schedules one alarm whose broadcast
 * intent carries title, message, a running count and the activity class name. Handing that intent
 * to utLocalNotificationAlarm.onReceive posts the notification, whose content intent opens
 * AppActivity. Static state in both classes is reset by reflection to imitate a new process, and
 * UnregisterAll is expected to cancel every scheduled alarm.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.eldelia.AppActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

public class LocalNotificationTest extends AppTest {

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void registeredAlarmPostsANotificationThatOpensTheGame() {
        launch();
        // The time is given in seconds; the alarm fires at that value times 1000, so 1900000000
        // becomes 1900000000000 ms.
        utLocalNotificationManager.Register("Crops", "Your crops are ready", 1900000000L);
        utLocalNotificationManager.Register("Friends", "A friend visited", 1900000600L);

        assertEquals(2, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(1900000000000L, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Crops", fired.getStringExtra("title"));
        assertEquals("Your crops are ready", fired.getStringExtra("message"));
        // The first registration carries count 1.
        assertEquals(1, fired.getIntExtra("count", 0));
        assertEquals("com.eldelia.AppActivity", fired.getStringExtra("activity"));

        // Calling onReceive directly with the saved intent takes the place of the alarm going off.
        new utLocalNotificationAlarm().onReceive(app(), fired);
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Crops", shadowOf(posted).getContentTitle().toString());
        assertEquals("Your crops are ready", shadowOf(posted).getContentText().toString());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), opens.getComponent().getClassName());

        // The player taps it while the game runs: the singleTask activity gets it as a new intent.
        final List<Intent> heard = new ArrayList<>();
        activity.AddLifecycleListener(new UtopiaLifecycleListener() {
            public void onPause() { }
            public void onResume() { }
            public void onNewIntent(Intent intent) { heard.add(intent); }
        });
        controller.newIntent(opens);
        // The tap reaches lifecycle listeners as a new intent without finishing the activity, and
        // it is not handled as a deep link.
        assertFalse(activity.isFinishing());
        assertEquals(AppActivity.class.getName(), heard.get(0).getComponent().getClassName());
        assertTrue(Engine.calls("utopiaHandleDeepLink").isEmpty());

        // UnregisterAll must cancel both alarms, including ones registered earlier in this test.
        utLocalNotificationManager.UnregisterAll();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void alarmsSetBeforeTheProcessRestartedAreKept() {
        launch();
        utLocalNotificationManager.Register("Crops", "Your crops are ready", 1900000000L);
        // A new process: the manager's memory starts empty.
        ReflectionHelpers.setStaticField(utLocalNotificationManager.class, "_registeredNotifications", new ArrayList<>());
        // count is set back to 0, yet the next alarm carries 2, so the manager does not rely only
        // on its in-memory count.
        ReflectionHelpers.setStaticField(utLocalNotificationManager.class, "count", 0);
        utLocalNotificationManager.Register("Friends", "A friend visited", 1900000600L);

        // The alarm scheduled before the reset survives; the later registration does not replace
        // it.
        assertEquals(2, alarms().size());
        assertEquals("Crops", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("title"));
        assertEquals(2, shadowOf(alarms().get(1).operation).getSavedIntent().getIntExtra("count", 0));

        // Each alarm goes off in a process of its own; both notifications stay.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            // The static id is set to 1 before each receive, yet both notifications must still be
            // posted.
            ReflectionHelpers.setStaticField(utLocalNotificationAlarm.class, "id", 1);
            new utLocalNotificationAlarm().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
        }
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void broadcastMissingDataPostsNothing() {
        launch();
        // One intent lacks the count and activity extras and the other has no extras at all;
        // neither may post a notification.
        new utLocalNotificationAlarm().onReceive(app(), new Intent().putExtra("title", "Crops").putExtra("message", "ready"));
        new utLocalNotificationAlarm().onReceive(app(), new Intent());

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
