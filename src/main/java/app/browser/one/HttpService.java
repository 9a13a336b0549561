/*
 * Runs an ApkHttpServer on MainActivity.serverPort from a background thread. It holds a partial
 * wake lock and a Wi-Fi lock, and shows a foreground notification. onStartCommand sets up the
 * channel, starts the thread the first time only, takes the locks and goes foreground. onDestroy
 * stops the server, releases the locks and removes the notification. The thread, the server and
 * both locks are fields shared by these two callbacks.
 */
package app.browser.one;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

public class HttpService extends Service {

    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    ApkHttpServer httpServer;
    /**
     * Created together with the service and started at most once, because a Thread cannot be
     * started a second time.
     */
    Thread serverThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                httpServer = new ApkHttpServer(getApplicationContext(), MainActivity.serverPort);
                httpServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT);
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                stopSelf();
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns null, so clients cannot bind.
        return null;
    }

    @Override
    public void onDestroy() {
        // The wake lock was taken with a one-hour timeout and may already have lapsed. Releasing a
        // lock that is not held throws, so isHeld is checked first.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
        // serverThread is set to null, so this service instance cannot start the server again.
        serverThread.interrupt();
        serverThread = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onDestroy();
        Log.d("HttpService", "service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel("service",
                getString(R.string.service_notification_channel_text, getString(R.string.app_name)),
                importance);
        notificationChannel.setShowBadge(false);
        notificationChannel.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel);

        // A repeated start command keeps the server that is already running and only renews the
        // locks and the notification.
        if (serverThread.getState() == Thread.State.NEW) {
            serverThread.start();
        }

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HttpService:");
        // 60 × 60 × 1000 = 3,600,000 ms, so the CPU is kept awake for at most one hour, even if
        // onDestroy never runs.
        wakeLock.acquire(60*60*1000L /*60 minutes*/);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A later start command replaces the lock, so the one it holds is released first.
        if (wifiLock != null) {
            wifiLock.release();
        }
        //noinspection deprecation
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "HttpService");
        wifiLock.acquire();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required when targeting
        // Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new androidx.core.app.NotificationCompat.Builder(this, "service")
                .setSmallIcon(R.drawable.ic_sync_black_24dp)
                .setTicker(getString(R.string.service_notification_ticker, getString(R.string.app_name), MainActivity.serverPort))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.service_notification_content_title, MainActivity.serverPort))
                .setContentText(getString(R.string.service_notification_content_text))
                .setContentIntent(pendingIntent)
                .build();

        // Notification id 11 belongs to this service. The data-sync type must match the foreground
        // service type declared for it in the manifest.
        startForeground(11, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

        Log.d("HttpService", "service listening on port " + MainActivity.serverPort);

        // START_STICKY lets the system recreate the service after killing it. It then calls
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

}
