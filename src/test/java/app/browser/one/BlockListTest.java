/*
 * Robolectric tests of the request filtering in BrowserActivity's WebViewClient and its static
 * isBlocked check. A greenlist row is inserted before the activity starts, so the loaded lists
 * include it next to the ad list, blacklist and TLD list. The tests drive the client directly and
 * read refusals from its return values, the snackbars and the browsing_history table. Static flags
 * and maps changed here are put back in finally blocks or straight after use, because they are
 * static and shared with the other tests.
 */
package app.browser.one;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Job 17: block lists, green mode, strict domains and the list counts in BrowserActivity
@RunWith(RobolectricTestRunner.class)
public class BlockListTest extends TestSupport {
    BrowserActivity activity;
    WebView web;
    WebViewClient client;
    ConnectionDatabase db;

    @Before
    public void start() {
        db = database();
        // Inserted before startBrowser, so the greenlist the activity loads already contains it.
        db.insertGreenlist("bbc.co.uk", "BBC");
        activity = startBrowser(new Intent(Intent.ACTION_MAIN)).get();
        web = activity.findViewById(R.id.browserContent);
        client = shadowOf(web).getWebViewClient();
    }

    // an empty response stands for a refused request; null lets the WebView fetch it
    boolean refused(String url) {
        WebResourceResponse response = client.shouldInterceptRequest(web, url);
        return response != null && response.getData() == null;
    }

    @Test
    public void listsLoadAndBlockedPagesRequestsAndAdsAreRefusedAndLogged() {
        assertTrue(BrowserActivity.blacklistMap.containsKey("coinhive.com"));
        assertTrue(BrowserActivity.adlistMap.containsKey("doubleclick.net"));
        assertTrue(BrowserActivity.tldMap.containsKey("uk"));
        assertTrue(BrowserActivity.greenlistMap.containsKey("bbc.co.uk"));

        // True means the client takes over the link instead of letting the WebView load it; the
        // snackbar reporting the refusal only appears once the main looper has run.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.coinhive.com/x"));
        shadowOf(getMainLooper()).idle();
        assertTrue(snacks(activity.getWindow().getDecorView()).contains("Blocked: https://www.coinhive.com/x"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://ads.doubleclick.net/"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/"));
        assertTrue(refused("https://coinhive.com/m.js"));
        assertTrue(refused("https://ad.doubleclick.net/a.js"));
        assertFalse(refused("https://example.com/a.js"));
        client.onPageStarted(web, "https://coinhive.com/", null);
        // Starting a page on a blacklisted domain leaves the home page address in currentUrl, not
        // the blocked one.
        assertEquals(MainActivity.homeUrl, BrowserActivity.currentUrl);
        // One row per refusal in call order, marked B for the blacklist or A for the ad list; the
        // allowed example.com link and request add no row.
        assertEquals("[[https://www.coinhive.com/x, B], [https://ads.doubleclick.net/, A], [https://coinhive.com/m.js, B], "
                + "[https://ad.doubleclick.net/a.js, A], [https://coinhive.com/, B]]",
                db.query("history_url, history_domain_list", "browsing_history", null, null, "history_id").toString());

        shadowOf(activity).clickMenuItem(R.id.action_browser_list_counts);
        WebView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        // The greenlist count of 1 is the row inserted in start.
        assertTrue(shadowOf(message).getLastLoadData().data.contains("Ad list: 7<br>Blacklist: 4<br>TLD list: 6<br>Greenlist: 1"));

        // a PDF link with no viewer installed is left to the WebView
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/a.pdf"));
    }

    @Test
    public void greenPagesLoadAdsAndStrictDomainsRefuseOtherHosts() {
        client.onPageStarted(web, "https://www.bbc.co.uk/", null);
        // A page on a greenlisted domain turns greenMode on, and then the ad-listed host is
        // refused neither as a link nor as a request.
        assertTrue(BrowserActivity.greenMode);
        assertFalse(client.shouldOverrideUrlLoading(web, "https://doubleclick.net/"));
        assertFalse(refused("https://doubleclick.net/a.js"));
        // Both allowed ad accesses are still logged with list A.
        assertEquals(2, db.countRows("history_id", "browsing_history", "history_domain_list = 'A'"));

        client.onPageStarted(web, "https://example.com/", null);
        assertFalse(BrowserActivity.greenMode);
        assertTrue(refused("https://doubleclick.net/a.js"));

        MainActivity.strictDomains = true;
        try {
            // After example.com has finished loading, requests to any other host are refused; the
            // same host and data: URLs pass, while mailto: is refused.
            client.onPageFinished(web, "https://example.com/");
            assertTrue(refused("https://cdn.other.net/x.js"));
            assertFalse(refused("https://example.com/y.js"));
            assertFalse(refused("data:text/plain,x"));
            assertTrue(refused("mailto:a@example.com"));
        } finally {
            MainActivity.strictDomains = false;
        }
    }

    @Test
    public void isBlockedReducesHostsByTheTldRule() {
        // isBlocked also sets urlDomain and domainListType: news.bbc.co.uk is cut down to
        // bbc.co.uk and, being greenlisted, gets the type "+".
        assertFalse(BrowserActivity.isBlocked("https://news.bbc.co.uk/x"));
        assertEquals("bbc.co.uk", BrowserActivity.urlDomain);
        assertEquals("+", BrowserActivity.domainListType);
        // a.b.coinhive.com reduces to the listed coinhive.com and is blocked, while coinhive.co.uk
        // stays whole and is not on the blacklist.
        assertTrue(BrowserActivity.isBlocked("https://a.b.coinhive.com/"));
        assertEquals("coinhive.com", BrowserActivity.urlDomain);
        assertFalse(BrowserActivity.isBlocked("https://coinhive.co.uk/"));
        assertEquals("coinhive.co.uk", BrowserActivity.urlDomain);
        // isBlocked lets an ad-listed host through and only types it A; the ad refusals in the
        // first test come from the client.
        assertFalse(BrowserActivity.isBlocked("https://ads.doubleclick.net/"));
        assertEquals("A", BrowserActivity.domainListType);
        // A host containing a space is blocked; a data: URL is not.
        assertTrue(BrowserActivity.isBlocked("http://bad host/"));
        assertFalse(BrowserActivity.isBlocked("data:text/html,hi"));

        // green-only mode lets greenlisted hosts through and blocks all others
        BrowserActivity.greenOnlyMode = true;
        try {
            assertFalse(BrowserActivity.isBlocked("https://www.bbc.co.uk/"));
            assertTrue(BrowserActivity.isBlocked("https://example.com/"));
        } finally {
            BrowserActivity.greenOnlyMode = false;
        }

        // the blacklist wins over the greenlist, and nothing is blocked before the blacklist is loaded
        BrowserActivity.greenlistMap.put("coinhive.com", "9");
        assertTrue(BrowserActivity.isBlocked("https://coinhive.com/"));
        BrowserActivity.greenlistMap.remove("coinhive.com");
        HashMap blacklist = new HashMap(BrowserActivity.blacklistMap);
        BrowserActivity.blacklistMap.clear();
        assertFalse(BrowserActivity.isBlocked("https://coinhive.com/"));
        BrowserActivity.blacklistMap.putAll(blacklist);
    }
}
