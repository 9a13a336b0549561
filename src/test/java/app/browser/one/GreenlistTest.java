package app.browser.one;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Job 19: the greenlist dialog, delete with undo
@RunWith(RobolectricTestRunner.class)
public class GreenlistTest {
    BrowserActivity activity;
    ConnectionDatabase db;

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
        db = ConnectionDatabase.getInstance(activity);
        settle();
    }

    // waits for the list loaders on AsyncTask's serial executor, then runs what they posted
    void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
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
    public void deleteWithUndoAndGreenModeFollows() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_browser_greenlist);
        shadowOf(getMainLooper()).idle();
        assertTrue(snacks(activity.getWindow().getDecorView()).contains("The greenlist is empty"));

        db.insertGreenlist("a.org", "A");
        db.insertGreenlist("b.org", "B");
        BrowserActivity.prepareGreenlist(activity);
        settle();
        WebView web = activity.findViewById(R.id.browserContent);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.b.org/", null);
        assertTrue(BrowserActivity.greenMode);

        shadowOf(activity).clickMenuItem(R.id.action_browser_greenlist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.greenList);
        View root = dialog.getWindow().getDecorView();
        assertEquals(2, list.getCount());
        shadowOf(getMainLooper()).idle();
        assertEquals("B", ((TextView) list.getChildAt(0).findViewById(R.id.greenlistTitle)).getText().toString());

        // newest first: b.org; undo keeps it (the empty-list snackbar times out first, so the new one is
        // not queued behind it, where Material holds it only weakly)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(snacks(root).contains("b.org deleted"));
        root.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(2, db.countRows("greenlist_id", "greenlist", null));
        assertTrue(BrowserActivity.greenlistMap.containsKey("b.org"));

        // without undo it goes from the table, the list and the map, and b.org is no longer green
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(1, list.getCount());
        assertEquals("a.org", db.selectValue("greenlist_url", "greenlist", null));
        assertFalse(BrowserActivity.greenlistMap.containsKey("b.org"));
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.b.org/", null);
        assertFalse(BrowserActivity.greenMode);
    }
}
