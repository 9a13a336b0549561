/*
 * Verifies that setting up MainActivity starts KeepAliveService, and that the service, created
 * from that same intent, runs in the foreground with a wake lock and a Wi-Fi lock. It then calls
 * onTaskRemoved as the system would when the task is swiped away and reads the alarm this
 * schedules. That alarm is an ELAPSED_REALTIME alarm one second ahead, whose PendingIntent starts
 * the same component. A second start command, like the one the alarm would deliver, must release
 * the locks the first one took, and destroy must release the current ones.
 */
package app.browser.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest extends TestSupport {

    @Test
    public void startedByMainActivityHoldsLocksShowsNotificationAndReturnsWhenTaskRemoved() {
        // setup runs the activity through resume, during which it starts the service; the intent
        // is read from the shadow, not sent by the test.
        ActivityController<MainActivity> activityController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = activityController.get();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        // The captured intent is given to a service controller, which creates the service and
        // sends start id 1.
        ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        KeepAliveService service = controller.get();

        assertEquals(111, shadowOf(service).getLastForegroundNotificationId());
        String appName = activity.getString(R.string.app_name);
        // The notification title is the content-title string formatted with the app name.
        assertEquals(activity.getString(R.string.keep_alive_service_notification_content_title, appName),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertTrue(service.wakeLock.isHeld() && service.wifiLock.isHeld());

        // swiped from the recent apps: an alarm starts the service again a second later
        service.onTaskRemoved(new Intent(activity, MainActivity.class));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // Robolectric's clock does not move between scheduling and this read, so the trigger time
        // equals the current elapsed time plus exactly 1000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        ShadowPendingIntent restart = shadowOf(alarm.operation);
        assertTrue(restart.isService());
        // The restart targets the component that MainActivity started, so the same service comes
        // back.
        assertEquals(started.getComponent(), restart.getSavedIntent().getComponent());

        // the restart's start command lets the locks of the first one go
        PowerManager.WakeLock wakeLock = service.wakeLock;
        WifiManager.WifiLock wifiLock = service.wifiLock;
        controller.startCommand(0, 2);
        assertFalse(wakeLock.isHeld() || wifiLock.isHeld());

        controller.destroy();
        // After destroy, even the locks taken by start id 2 are released.
        assertFalse(service.wakeLock.isHeld() || service.wifiLock.isHeld());
        activityController.destroy();
    }
}
