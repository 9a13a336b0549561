package app.browser.one;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Job 16: the address prompt loads typed text as a URL or as a search
@RunWith(RobolectricTestRunner.class)
public class BrowserAddressTest {
    BrowserActivity activity;
    WebView web;

    @Before
    public void start() throws Exception {
        // a fresh database for each test: the singleton outlives Robolectric's application
        Field instance = ConnectionDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null)
            ((ConnectionDatabase) instance.get(null)).close();
        instance.set(null, null);
        // Material's SnackbarManager outlives it as well: a stale current snackbar would queue the next
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        activity = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        web = activity.findViewById(R.id.browserContent);
        // wait for the list loaders, then run what they posted
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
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

    static String snacks(View v) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text)
            return ((TextView) v).getText() + "\n";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s += snacks(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void goLoadsUrlAndSendSearches() {
        EditText input = prompt();
        assertEquals(MainActivity.homeUrl, input.getText().toString());
        input.setText("example.com/page");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("https://example.com/page", shadowOf(web).getLastLoadedUrl());
        assertEquals("example.com", ((EditText) activity.findViewById(R.id.currentDomain)).getText().toString());

        input = prompt();
        input.setText("red cats");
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
