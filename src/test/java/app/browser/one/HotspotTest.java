/*
 * Drives MainActivity's hotspot menu item with ShadowHotspotWifiManager in place of the Wi-Fi
 * manager, so the test can ask whether a hotspot is running. Each test starts past the login
 * screen, presses the item through pressHotspot and reads the status TextView. Between presses,
 * the activity's hotspotController holds the live config and reservation. One test checks that a
 * press starts the hotspot and shows its network name and key, and that a second press stops it
 * and clears config. The other sets the tethering user restriction so the start is refused.
 */
package app.browser.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.UserManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import stubs.ShadowHotspotWifiManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspotWifiManager.class)
public class HotspotTest extends TestSupport {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextView status;

    @Before
    public void start() {
        controller = startPastLogin();
        activity = controller.get();
        status = activity.findViewById(R.id.status);
    }

    @After
    public void finish() {
        // Destroying the controller after each test keeps an activity from one test out of the
        // next.
        controller.destroy();
    }

    private void pressHotspot() {
        shadowOf(activity).clickMenuItem(R.id.action_hotspot);
        // The status text is set from queued callbacks, so the press is followed by idling before
        // any read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuStartsThenStopsTheHotspotAndShowsEachState() {
        pressHotspot();
        // The expected text is built from the SSID and key the controller holds, so config must be
        // non-null right after the first press.
        WifiConfiguration config = activity.hotspotController.config;
        assertEquals(activity.getString(R.string.message_hotspot_started_network, config.SSID, config.preSharedKey),
                status.getText().toString());
        // Shadow.extract gives the shadow behind the application's Wi-Fi service, whose started
        // flag is checked directly.
        ShadowHotspotWifiManager wifi = Shadow.extract(activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        assertTrue(wifi.isHotspotStarted());

        pressHotspot();
        assertEquals(activity.getString(R.string.message_hotspot_stopped), status.getText().toString());
        assertFalse(wifi.isHotspotStarted());
        // Stopping drops config to null, so the next press starts from nothing.
        assertNull(activity.hotspotController.config);
    }

    @Test
    public void refusedHotspotShowsFailure() {
        ((UserManager) activity.getSystemService(Context.USER_SERVICE)).setUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING, true);
        pressHotspot();
        assertEquals(activity.getString(R.string.message_hotspot_failed), status.getText().toString());
        assertNull(activity.hotspotController.reservation);
    }
}
