/*
 * Checks MainActivity's IP-address menu item, whose result appears in the status view and as a new
 * row of the identity table. lookUp clicks the item and polls the status text while idling the
 * main looper. lookUpThroughProxy runs an IpLookupProxy on the activity's proxy port and points
 * the default HTTPS socket factory and the http.proxyHost and http.proxyPort properties at it. In
 * its finally block it restores those, so later tests see the defaults. lastIdentity reads the
 * newest identity row. The second test looks up once without the proxy and once through it to
 * cover both fallbacks.
 */
package app.browser.one;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.IpLookupProxy;

@RunWith(RobolectricTestRunner.class)
// the stand-in and the task's HTTPS use the JDK's TLS, which Conscrypt's EC parameters break
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IpAddressTaskTest extends TestSupport {

    // MainActivity's proxy port
    private static final int PROXY_PORT = 8118;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = startPastLogin();
        activity = controller.get();
    }

    @After
    public void finish() {
        // Destroying the controller after each test keeps one test's activity from touching the
        // next.
        controller.destroy();
    }

    // Chooses the menu item, waits for the task's result, and returns the shown text
    private String lookUp() throws InterruptedException {
        TextView status = activity.findViewById(R.id.status);
        // Clearing the status first keeps text from a previous lookup from ending the wait early.
        status.setText("");
        shadowOf(activity).clickMenuItem(R.id.action_ip_address);
        // Waits up to 300 passes of 50 ms, about 15 seconds, idling each time so the task's posted
        // result is applied; on timeout it returns whatever is shown, and the assertion reports
        // that text.
        for (int i = 0; i < 300 && !status.getText().toString().startsWith("IP address"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return status.getText().toString();
    }

    private List<String> lastIdentity() {
        // Columns come back as address, location and instance id; sorting by descending
        // identity_id puts the latest row at index 0, and get(0) throws if no row was stored.
        return ConnectionDatabase.getInstance(activity).query("identity_address, identity_location, identity_instance_id",
                "identity", null, null, "identity_id DESC").get(0);
    }

    // Runs lookUp through the stand-in, whose traffic leaves from the given address
    private String lookUpThroughProxy(String exitAddress) throws Exception {
        // The current default factory is saved so the finally block can put it back.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (IpLookupProxy proxy = new IpLookupProxy(PROXY_PORT, exitAddress)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(proxy.clientSocketFactory());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(PROXY_PORT));
            return lookUp();
        } finally {
            // Restoring in finally matters because these are process-wide settings that would
            // otherwise redirect every later HTTPS connection.
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void menuFindsAddressAndLocationAndStoresIdentity() throws Exception {
        // The location joins country and region with " | ", as in Germany | Bavaria.
        assertEquals("IP address 192.0.2.10, Germany | Bavaria", lookUpThroughProxy("192.0.2.10"));
        assertEquals(Arrays.asList("192.0.2.10", "Germany | Bavaria", MainActivity.instanceId), lastIdentity());
    }

    @Test
    public void missingProxyOrLocationIsShown() throws Exception {
        assertEquals(activity.getString(R.string.message_ip_address_not_available), lookUp());
        // With no proxy on the port the address is not available, and the stored location falls
        // back to "Country = " plus MainActivity.countryName.
        assertEquals("Country = " + MainActivity.countryName, lastIdentity().get(1));

        // Through the proxy the address is found while the location still uses the country
        // fallback, so the two results are handled separately.
        assertEquals("IP address 203.0.113.5, Country = " + MainActivity.countryName, lookUpThroughProxy("203.0.113.5"));
    }
}
