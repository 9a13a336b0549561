/*
 * Holds a partial wake lock with no timeout and a Wi-Fi lock so the process keeps running, and
 * shows a persistent notification. Each onStartCommand releases any locks it already holds and
 * takes fresh ones before going foreground. onBind takes the wake lock again if it is no longer
 * held and hands out a local binder. onDestroy releases both locks. onTaskRemoved schedules a
 * restart of the service one second after the task is removed.
 */
package app.browser.one;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

// Keeps wake locks, wifi locks and a foreground notification
public class KeepAliveService extends Service {

    // lets bound clients reach the running service
    public class LocalBinder extends Binder {
        /**
         * Returns the outer service itself, so a client bound in the same process can call its
         * methods directly.
         */
        public KeepAliveService getService() {
            return KeepAliveService.this;
        }
    }

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    /**
     * One binder serves all clients; each onBind call returns this same instance.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Before the first start command wakeLock is still null, so binding takes no lock in that
        // case.
        if ((wakeLock != null) && (!wakeLock.isHeld())) {
            wakeLock.acquire();
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        // The lock from onStartCommand has no timeout, so it is still held here unless some other
        // release happened first.
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onDestroy();
        Log.d("KeepAliveService", "service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel("keep alive service",
                getString(R.string.keep_alive_service_notification_channel_text, getString(R.string.app_name)),
                importance);
        notificationChannel.setShowBadge(false);
        notificationChannel.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel);

        // A later start command replaces both locks, so those it holds are released first.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KeepAliveService:WakeLock");
        // Taken without a timeout, unlike the one-hour lock in HttpService. It lasts until the
        // next start command or onDestroy.
        wakeLock.acquire();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        //noinspection deprecation
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "KeepAliveService");
        wifiLock.acquire();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new androidx.core.app.NotificationCompat.Builder(this, "keep alive service")
                .setSmallIcon(R.drawable.ic_sync_black_24dp)
                .setTicker(getString(R.string.keep_alive_service_notification_ticker, getString(R.string.app_name)))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.keep_alive_service_notification_content_title, getString(R.string.app_name)))
                .setContentText(getString(R.string.keep_alive_service_notification_content_text, getString(R.string.app_name)))
                .setContentIntent(pendingIntent)
                .build();

        // Id 111 differs from HttpService's 11, so the notifications of both services can be shown
        // at the same time without one replacing the other.
        startForeground(111, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

        Log.d("KeepAliveService", "service running");

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // relaunch when app is swiped from the recent apps list
        Log.d("KeepAliveService", "onTaskRemoved");

        super.onTaskRemoved(rootIntent);

        // FLAG_ONE_SHOT makes the pending intent usable once. When it fires, it starts this
        // service again through onStartCommand.
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, new Intent(getApplicationContext(), KeepAliveService.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. The restart fires 1000 ms after removal, or
        // at the next wake-up if the device is asleep.
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
    }

}
