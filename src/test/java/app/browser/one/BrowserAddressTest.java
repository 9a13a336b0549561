/*
 * Robolectric tests of BrowserActivity.loadAddress, which turns the text in the static currentUrl
 * into either a URL to load or a search on MainActivity.searchUrl. The first test enters text
 * through the dialog opened from the currentDomain field; the typed helper skips the dialog and
 * reads back the WebView's last loaded URL.
 */
package app.browser.one;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Job 16: the address prompt loads typed text as a URL or as a search
@RunWith(RobolectricTestRunner.class)
public class BrowserAddressTest extends TestSupport {
    BrowserActivity activity;
    WebView web;

    @Before
    public void start() {
        activity = startBrowser(new Intent(Intent.ACTION_MAIN)).get();
        web = activity.findViewById(R.id.browserContent);
    }

    EditText prompt() {
        activity.findViewById(R.id.currentDomain).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.response);
    }

    String typed(String text) {
        BrowserActivity.currentUrl = text;
        activity.loadAddress(activity, web);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void goLoadsUrlAndSendSearches() {
        EditText input = prompt();
        // Right after launch the prompt is filled with the current address, the home page.
        assertEquals(MainActivity.homeUrl, input.getText().toString());
        input.setText("example.com/page");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("https://example.com/page", shadowOf(web).getLastLoadedUrl());
        assertEquals("example.com", ((EditText) activity.findViewById(R.id.currentDomain)).getText().toString());

        input = prompt();
        input.setText("red cats");
        // The keyboard's send action does what the positive button does and closes the dialog; the
        // space in the text becomes + in the query.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivity.searchUrl + "?q=red+cats", shadowOf(web).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void urlOrSearchDecision() {
        assertEquals("https://example.org/x", typed("  example.org/x "));
        assertEquals("http://example.org/", typed("http://example.org/"));
        assertEquals("ftp://files.example.org/a", typed("ftp://files.example.org/a"));
        assertEquals(MainActivity.searchUrl + "?q=localhost", typed("localhost"));
        assertEquals(MainActivity.searchUrl + "?q=it+ends.+Then", typed("it ends. Then"));
        assertEquals(MainActivity.searchUrl + "?q=a+.b", typed("a .b"));

        // a blacklisted address is not loaded; the refusal is shown and logged
        assertEquals(MainActivity.searchUrl + "?q=a+.b", typed("www.coinhive.com"));
        shadowOf(getMainLooper()).idle();
        assertTrue(snacks(activity.getWindow().getDecorView()).contains("Blocked: coinhive.com"));
        assertEquals("[[https://www.coinhive.com, coinhive.com, B]]", ConnectionDatabase.getInstance(activity)
                .query("history_url, history_domain, history_domain_list", "browsing_history", null, null, null).toString());
    }
}
