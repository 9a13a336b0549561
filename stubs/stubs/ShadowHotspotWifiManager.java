/*
 * Stand-in, for the tests only, for the Wi-Fi device's local-only hotspot, which these machines
 * lack: a Robolectric shadow of WifiManager that keeps Robolectric's own (locks, Wi-Fi state) and
 * adds startLocalOnlyHotspot. A start hands the callback, on the given handler, a reservation of a
 * new network with a random name and passphrase; closing the reservation ends the hotspot. While
 * the user restriction no_config_tethering is set, a start fails with ERROR_TETHERING_DISALLOWED,
 * as on a device. Register it with @Config(shadows = ShadowHotspotWifiManager.class).
 */
package stubs;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.UserManager;

import java.security.SecureRandom;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {

    @RealObject
    private WifiManager manager;
    private boolean started;

    /** True while a reservation is open. */
    public boolean isHotspotStarted() {
        return started;
    }

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        // A null handler is not replaced by the main thread here, as WifiManager does, and no
        // permission is checked, where the framework throws SecurityException.
        UserManager users = (UserManager) RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE);
        if (users.hasUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING)) {
            handler.post(() -> callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED));
            return;
        }
        SecureRandom random = new SecureRandom();
        StringBuilder passphrase = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            passphrase.append((char) ('a' + random.nextInt(26)));
        }
        SoftApConfiguration config = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (1000 + random.nextInt(9000)))
                .setPassphrase(passphrase.toString(), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        WifiManager.LocalOnlyHotspotReservation reservation = manager.new LocalOnlyHotspotReservation(config);
        started = true;
        handler.post(() -> callback.onStarted(reservation));
    }

    /** What LocalOnlyHotspotReservation.close() calls. */
    @Implementation
    protected void stopLocalOnlyHotspot() {
        started = false;
    }
}
