package app.browser.one;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest extends TestSupport {

    private static HttpURLConnection open(String path) throws IOException {
        // Proxy.NO_PROXY sends requests straight to the local server even when http proxy system
        // properties are set.
        return (HttpURLConnection) new URL("http://127.0.0.1:" + MainActivity.serverPort + path).openConnection(Proxy.NO_PROXY);
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        // Checking the status first keeps an error body from being compared as content; the stream
        // is closed by try-with-resources.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static boolean listening() throws IOException {
        try (Socket socket = new Socket("127.0.0.1", MainActivity.serverPort)) {
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    @Test
    public void menuStartsAndStopsTheServerThatServesApkPagesAndIcon() throws Exception {
        ActivityController<MainActivity> activityController = startPastLogin();
        MainActivity activity = activityController.get();
        // MainActivity has already started other services at setup, so clearing them makes the
        // next started service the one from the menu item.
        shadowOf(activity).clearStartedServices();
        shadowOf(activity).clickMenuItem(R.id.action_local_server);
        Intent started = shadowOf(activity).getNextStartedService();
        // The captured intent is turned into a controller that creates the service and sends start
        // id 1, since Robolectric does not run started services by itself.
        ServiceController<HttpService> controller = Robolectric.buildService(HttpService.class, started).create().startCommand(0, 1);
        HttpService service = controller.get();
        // Polls at most 100 times with 50 ms pauses, about 5 seconds, until the server accepts a
        // connection.
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(50);
        }

        assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
        // The notification title is formatted with the port the server uses.
        assertEquals(activity.getString(R.string.service_notification_content_title, MainActivity.serverPort),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertTrue(service.wakeLock.isHeld() && service.wifiLock.isHeld());

        HttpURLConnection apk = open("/apk");
        assertArrayEquals(Files.readAllBytes(Paths.get(activity.getApplicationInfo().sourceDir)), read(apk));
        assertEquals("attachment; filename=\"" + MainActivity.appName + ".apk\"", apk.getHeaderField("Content-Disposition"));
        assertEquals("application/vnd.android.package-archive", apk.getContentType());
        for (String asset : new String[] {"noint/index.html", "noint/scripts.js", "noint/zmdi-mail-send.png", "favicon.ico"}) {
            // Each asset maps to its URL path, for example noint/scripts.js to /noint/scripts.js,
            // except index.html, which is served at the directory path /noint/. The path is the
            // assertion message, so a failure names the URL.
            String path = asset.equals("noint/index.html") ? "/noint/" : "/" + asset;
            try (InputStream in = activity.getAssets().open(asset)) {
                assertArrayEquals(path, in.readAllBytes(), read(open(path)));
            }
        }
        // With no instances stored, the answer is a single newline.
        assertEquals("\n", new String(read(open("/instances"))));
        // a request that carries the checks gets the same answer, without an error
        HttpURLConnection checked = open("/instances");
        checked.setRequestProperty("X-Requested-With", activity.getPackageName());
        checked.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // setDoOutput turns the request into a POST carrying the form body name=a.
        checked.setDoOutput(true);
        try (OutputStream out = checked.getOutputStream()) {
            out.write("name=a".getBytes());
        }
        assertEquals("\n", new String(read(checked)));

        // a second start command lets the Wi-Fi lock of the first one go
        WifiManager.WifiLock first = service.wifiLock;
        // The old lock is saved first because the start command replaces the service's field.
        controller.startCommand(0, 2);
        assertFalse(first.isHeld());

        // pressed again while it runs, the item stops the service
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, HttpService.class);
        // The shadow reports the service as running, and that is what makes the next press stop it
        // instead of starting it.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        shadowOf(activity).clickMenuItem(R.id.action_local_server);
        // Stop and start intents are compared by component, since only that identifies the
        // service.
        assertEquals(started.getComponent(), shadowOf(activity).getNextStoppedService().getComponent());
        // Destroy runs the service's teardown; after it the port must refuse connections and
        // neither lock may be held.
        controller.destroy();
        assertFalse(listening());
        assertFalse(service.wakeLock.isHeld() || service.wifiLock.isHeld());
        activityController.destroy();
    }
}
