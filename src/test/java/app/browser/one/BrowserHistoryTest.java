/*
 * Robolectric tests of the browser's history menu actions: listing and reopening entries, CSV
 * export, clearing history, and clearing cache and cookies. visit reports a page as started and
 * finished the way the WebView would, which is what adds a history row; menu clicks an options
 * item and returns the dialog it opened; snackbar returns the text of the showing snackbar.
 */
package app.browser.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BrowserHistoryTest extends TestSupport {
    private BrowserActivity activity;
    private WebView webView;
    private ConnectionDatabase db;

    @Before
    public void start() {
        activity = startBrowser(null).get();
        webView = activity.findViewById(R.id.browserContent);
        db = ConnectionDatabase.getInstance(activity);
    }

    // the WebView shows a page
    private void visit(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    private AlertDialog menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String snackbar() {
        shadowOf(Looper.getMainLooper()).idle();
        // Found by id on the activity's window; when no snackbar is showing the lookup fails and
        // null is returned.
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void historyIsListedAndReopened() {
        visit("https://example.org/A");
        // a link to a blacklisted domain is refused and logged
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://coinhive.com/x"));
        // Only started, never finished: this sets currentUrl, and the count of 2 below shows it
        // adds no history row.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.org/start", null);

        ListView list = menu(R.id.action_browser_history).findViewById(R.id.historyList);
        assertEquals(2, list.getCount());
        // Newest first, so the refused coinhive link sits at 0, marked B for the blacklist.
        assertEquals("https://coinhive.com/x", ((HistoryItem) list.getItemAtPosition(0)).url);
        assertEquals("B", ((HistoryItem) list.getItemAtPosition(0)).domainList);
        // a blocked entry only closes the dialog
        list.performItemClick(null, 0, 0);
        // currentUrl still holds the started page, so clicking the blocked entry loaded nothing.
        assertEquals("https://example.org/start", BrowserActivity.currentUrl);

        list = menu(R.id.action_browser_history).findViewById(R.id.historyList);
        HistoryItem item = (HistoryItem) list.getItemAtPosition(1);
        assertEquals("example.org", item.domain);
        // The visited page is logged with its domain and list G.
        assertEquals("G", item.domainList);
        list.performItemClick(null, 1, 1);
        // The reopened address is expected with its path lowercased, as /a.
        assertEquals("https://example.org/a", shadowOf(webView).getLastLoadedUrl());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void exportWritesCsvNewestFirst() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_browser_export_history);
        // On an empty table the export shows a snackbar instead of asking.
        assertEquals("No history", snackbar());

        // The comma in this URL checks that CSV fields are quoted.
        visit("https://example.org/a,b");
        visit("https://www.news.example.co.uk/");
        AlertDialog dialog = menu(R.id.action_browser_export_history);
        assertEquals("This will export 2 records to a CSV file.  Are you sure?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("2 records exported to Browser One_history.csv", snackbar());

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Browser One_history.csv");
        assertEquals("\"history_domain_list\",\"Domain\",\"URL\"\n"
                + "\"G\",\"example.co.uk\",\"https://www.news.example.co.uk/\"\n"
                + "\"G\",\"example.org\",\"https://example.org/a,b\"\n", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void clearHistoryAsksWithTheCountAndEmptiesTheTable() {
        shadowOf(activity).clickMenuItem(R.id.action_browser_clear_history);
        // Both clearing and listing report No history on an empty table instead of opening a
        // dialog.
        assertEquals("No history", snackbar());
        shadowOf(activity).clickMenuItem(R.id.action_browser_history);
        assertEquals("No history", snackbar());

        visit("https://example.org/");
        AlertDialog dialog = menu(R.id.action_browser_clear_history);
        // The message is worded in the singular for one record and in the plural for more.
        assertEquals("There is 1 record in history.\n\nAre you sure?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button leaves the row in place.
        assertEquals(1, db.countRows("history_id", "browsing_history", null));

        visit("https://example.net/");
        dialog = menu(R.id.action_browser_clear_history);
        assertEquals("There are 2 records in history.\n\nAre you sure?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("History deleted", snackbar());
        assertEquals(0, db.countRows("history_id", "browsing_history", null));
    }

    @Test
    public void clearCacheRemovesCookiesAndCache() {
        CookieManager.getInstance().setCookie("https://example.org", "id=1");
        AlertDialog dialog = menu(R.id.action_browser_clear_cache);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Cache and cookies cleared", snackbar());
        // The positive button removes cookies and also clears the WebView's cache, form data and
        // history.
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).wasClearFormDataCalled());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }
}
