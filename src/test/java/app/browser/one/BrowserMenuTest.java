/*
 * Robolectric tests that drive BrowserActivity's toolbar buttons, options menu, dialogs and
 * snackbars, and its WebViewClient and WebChromeClient callbacks. start() opens the browser with
 * no intent and a fixed home page before each test. The helpers click a menu item and return the
 * newest dialog, read a dialog's text, look up a snackbar view after a second of looper time, fake
 * a page start and pop the share chooser. Each test checks what reaches the WebView shadow, the
 * database, the preferences or the callbacks it hands in.
 */
package app.browser.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserMenuTest extends TestSupport {
    private BrowserActivity activity;
    private WebView webView;

    @Before
    public void start() {
        MainActivity.homeUrl = "https://home.example.org/";
        // A null intent starts the browser with no link to open, so no page is current until
        // pageStarted sets one.
        activity = startBrowser(null).get();
        webView = activity.findViewById(R.id.browserContent);
    }

    private AlertDialog menu(int id) {
        // Menu handlers may post their dialog, so the looper is idled before the newest dialog is
        // read.
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Works for any TextView id in the dialog, such as android.R.id.message or the R.id.alertTitle
     * the app's own titles use.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private TextView snackbar(int id) {
        // Moves the main looper's clock a second ahead so delayed snackbar work has run, then
        // returns the view with that id, or null if none is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.findViewById(id);
    }

    private void pageStarted(String url) {
        // The activity takes its current page from onPageStarted, so this is how a test makes a
        // URL current without loading it.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    private Intent sharedPage() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share page", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The share goes out as a chooser titled "Share page" that wraps the real ACTION_SEND
        // intent, which is returned for checking.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void homePageIsSetAndOpened() {
        pageStarted("https://Example.org/Page");
        AlertDialog dialog = menu(R.id.action_browser_set_home);
        assertEquals("Make https://example.org/page the home page?", text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming updates both the static MainActivity.homeUrl and the "home_url" default
        // preference.
        assertEquals("https://example.org/page", MainActivity.homeUrl);
        assertEquals("https://example.org/page",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("home_url", null));
        // Asked again while that page is current, no dialog opens and a snackbar says so instead.
        menu(R.id.action_browser_set_home);
        assertEquals("This page is the home page", snackbar(R.id.snackbar_text).getText().toString());

        pageStarted("https://example.net/");
        // The home button loads the stored home page, not the page that is current.
        activity.findViewById(R.id.home).performClick();
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sharePageSendsItsAddress() {
        pageStarted("https://example.org/news");
        activity.findViewById(R.id.share).performClick();
        Intent send = sharedPage();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://example.org/news", send.getStringExtra(Intent.EXTRA_TEXT));
        // Only the prefix of the subject is fixed; the rest of it is not checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Page: "));
    }

    @Test
    public void toolbarButtonsDriveTheWebView() {
        // With no history, forward does nothing. After two entries are pushed, back and forward
        // each reach the WebView once.
        activity.findViewById(R.id.goForward).performClick();
        assertEquals(0, shadowOf(webView).getGoForwardInvocations());
        shadowOf(webView).pushEntryToHistory("https://example.org/1");
        shadowOf(webView).pushEntryToHistory("https://example.org/2");
        activity.findViewById(R.id.goBack).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        activity.findViewById(R.id.goForward).performClick();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        activity.findViewById(R.id.bookmark).performClick();
        assertEquals("Bookmarks", text((AlertDialog) ShadowDialog.getLatestDialog(), R.id.alertTitle));
        activity.findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu button opens the toolbar's overflow menu instead of a dialog.
        assertTrue(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.action_bar)).isOverflowMenuShowing());

        activity.findViewById(R.id.security).performClick();
        // The security button finishes the browser activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachMenuItemReachesItsAction() {
        pageStarted("https://example.org/");
        menu(R.id.action_browser_share_page);
        assertEquals("https://example.org/", sharedPage().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.action_browser_home);
        assertEquals("https://home.example.org/", shadowOf(webView).getLastLoadedUrl());

        assertEquals("Bookmarks", text(menu(R.id.action_browser_bookmarks), R.id.alertTitle));
        // A greenlist row exists before the Greenlist dialog is opened; only the dialog titles are
        // checked for the three list dialogs.
        ConnectionDatabase db = ConnectionDatabase.getInstance(activity);
        db.insertGreenlist("example.org", "Example");
        assertEquals("Greenlist", text(menu(R.id.action_browser_greenlist), R.id.alertTitle));
        assertEquals("Domain Lists", text(menu(R.id.action_browser_list_counts), R.id.alertTitle));

        db.insertBookmark("https://example.org/", "Example");
        AlertDialog dialog = menu(R.id.action_browser_clear_bookmarks);
        // With one stored row the message uses the singular form.
        assertEquals("There is 1 bookmark.\n\nAre you sure?", text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming deletes every bookmark row and then shows a snackbar.
        assertEquals(0, db.countRows("bookmark_id", "bookmark", null));
        assertEquals("All bookmarks deleted", snackbar(R.id.snackbar_text).getText().toString());

        menu(R.id.action_browser_security);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sslErrorSnackbarProceedsOrCancels() {
        List<String> answers = new ArrayList<>();
        // The handler only records which answer the app gave, so the order and number of answers
        // can be checked.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        SslCertificate certificate = new SslCertificate("example.org", "CA", "01.01.2020", "01.01.2021");
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_EXPIRED, certificate, "https://example.org/"));
        // Each SslError type maps to its own snackbar text; SSL_EXPIRED reads as an expired
        // certificate.
        assertEquals("The certificate has expired", snackbar(R.id.snackbar_text).getText().toString());
        // The action button sits in the snackbar's layout; clicking it answers proceed.
        snackbar(R.id.snackbar_action).performClick();
        assertEquals("proceed", answers.get(0));
        // the dismissal that follows the action also answers cancel, which a WebView ignores once answered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        answers.clear();
        // The same handler is reused, with answers cleared so only this error's answers count.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://example.org/"));
        assertEquals("The certificate authority is not trusted", snackbar(R.id.snackbar_text).getText().toString());
        // With no click, the snackbar times out within these nine seconds plus the one snackbar()
        // waited, and its dismissal answers cancel exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(Arrays.asList("cancel"), answers);
    }

    @Test
    public void permissionRequestIsGrantedOrDenied() {
        List<Object> answers = new ArrayList<>();
        // The request records either the granted resources or "deny"; the origin and both capture
        // resources are fixed.
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://meet.example.org"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers.add(Arrays.asList(resources)); }
            @Override public void deny() { answers.add("deny"); }
        };
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        client.onPermissionRequest(request);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message names the origin, then each requested resource constant on its own line,
        // then asks.
        assertEquals("https://meet.example.org requests access to:\n\nandroid.webkit.resource.VIDEO_CAPTURE"
                + "\nandroid.webkit.resource.AUDIO_CAPTURE\n\nAllow?", text(dialog, android.R.id.message));
        // The same request is raised three times: allow, deny, then a cancelled dialog. A cancel
        // counts as deny, so the answers are one grant of both resources followed by two denies.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        client.onPermissionRequest(request);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        client.onPermissionRequest(request);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList(request.getResources()), "deny", "deny"), answers);
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        List<Object> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // first turns a null answer into a marker, so an answer it got when replaced by a newer
        // request can be told apart.
        ValueCallback<Uri[]> first = value -> answers.add(value == null ? "first cancelled" : value);
        ValueCallback<Uri[]> second = value -> answers.add(value == null ? "null" : Arrays.asList(value));
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        assertTrue(client.onShowFileChooser(webView, first, params));
        // A second request while the first is open answers the first with null. Each call starts a
        // chooser for a result, and the two pops take one each; the second one carries request
        // code 100.
        assertTrue(client.onShowFileChooser(webView, second, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri picked = Uri.parse("content://media/external/images/1");
        // An OK result with a data URI reaches only the newest callback, as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(client.onShowFileChooser(webView, second, params));
        // A cancelled result answers the callback with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("first cancelled", Arrays.asList(picked), "null"), answers);

        // checkActivities(true) makes starting an activity fail when nothing can handle it.
        // onShowFileChooser then returns false and shows a snackbar.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(client.onShowFileChooser(webView, second, params));
        assertEquals("No app can choose a file", snackbar(R.id.snackbar_text).getText().toString());
    }
}
