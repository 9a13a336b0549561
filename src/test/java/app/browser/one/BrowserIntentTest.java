/*
 * Robolectric tests of how the browser activity handles a VIEW intent and a link sent while it
 * runs. open() fixes the static home page, starts BrowserActivity through startBrowser and keeps
 * the controller, activity and WebView in fields that snackbar() and the tests read later.
 * Robolectric's WebView loads nothing, so each test calls the installed WebViewClient's callbacks
 * by hand. It then checks the shadow's last loaded URL, the domain label, the snackbar text and
 * how often back went through the WebView.
 */
package app.browser.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BrowserIntentTest extends TestSupport {
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;
    private WebView webView;

    // Android starts the browser for a link from another app
    private WebViewClient open(String url) {
        // homeUrl is a static field, so it is set before every start; the fallback in
        // blockedOrNonWebDataFallsBackToTheHomePage then loads a known address whatever an earlier
        // test left there.
        MainActivity.homeUrl = "https://home.example.org/";
        controller = startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        activity = controller.get();
        webView = activity.findViewById(R.id.browserContent);
        // The tests drive the page lifecycle through this client, the one the activity installed
        // on the WebView.
        return shadowOf(webView).getWebViewClient();
    }

    private String snackbar() {
        // Runs the main looper's pending work so a posted snackbar exists; null means no snackbar
        // view was found.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void viewIntentOpensItsUrl() {
        WebViewClient client = open("https://example.org/page");
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());
        assertEquals("example.org", ((TextView) activity.findViewById(R.id.currentDomain)).getText().toString());

        // once the launched page has loaded, its body is asked for and the page loaded again, only once
        webView.loadUrl("about:blank");
        client.onPageStarted(webView, "https://example.org/page", null);
        client.onPageFinished(webView, "https://example.org/page");
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());
        webView.loadUrl("about:blank");
        client.onPageFinished(webView, "https://example.org/page");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // a body that is there is left alone; an empty one is reported
        assertTrue(client.shouldOverrideUrlLoading(webView, "element://%3Cp%3Etext%3C/p%3E"));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "element://%20"));
        assertEquals("Tracking detected", snackbar());
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());

        // a link sent while the browser runs
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.net/")));
        assertEquals("https://example.net/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backStaysOnTheLaunchedPage() {
        WebViewClient client = open("https://example.org/page");
        // History could go back here, yet back on the launched page must not call goBack until
        // another page has started.
        shadowOf(webView).setCanGoBack(true);
        // the page takes focus as on a device (Robolectric's WebView refuses requestFocus)
        ReflectionHelpers.callInstanceMethod(android.view.View.class, webView, "handleFocusGainInternal",
                ClassParameter.from(int.class, android.view.View.FOCUS_DOWN), ClassParameter.from(android.graphics.Rect.class, null));
        activity.onBackPressed();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        client.onPageStarted(webView, "https://example.org/next", null);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void blockedOrNonWebDataFallsBackToTheHomePage() {
        open("https://www.coinhive.com/miner");
        assertEquals("Blocked: coinhive.com", snackbar());
        assertEquals("https://home.example.org/", shadowOf(webView).getLastLoadedUrl());

        open("content://app.other/file");
        assertEquals("https://home.example.org/", shadowOf(webView).getLastLoadedUrl());
        // A non-web scheme loads the home page and leaves launchUrl as an empty string.
        assertEquals("", BrowserActivity.launchUrl);
    }
}
