/*
 * Exercises the greenlist dialog against the real ConnectionDatabase and BrowserActivity's static
 * greenlistMap and greenMode. The test first sees the empty-list snackbar, then inserts two rows
 * straight into the table and has prepareGreenlist load them into the map. It feeds a page start
 * to the WebViewClient to show that a listed host turns greenMode on. It then deletes rows with
 * long presses, once undone through the snackbar action and once left to time out, and checks that
 * table, adapter and map agree. The main looper is idled or advanced after each step because
 * dialog rows, snackbars and pending deletes only take effect when queued messages run.
 */
package app.browser.one;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Job 19: the greenlist dialog, delete with undo
@RunWith(RobolectricTestRunner.class)
public class GreenlistTest extends TestSupport {
    BrowserActivity activity;
    ConnectionDatabase db;

    @Before
    public void start() {
        activity = startBrowser(new Intent(Intent.ACTION_MAIN)).get();
        // The same database instance the activity reads, so rows inserted here are the ones the
        // dialog lists.
        db = ConnectionDatabase.getInstance(activity);
    }

    @Test
    public void deleteWithUndoAndGreenModeFollows() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_browser_greenlist);
        shadowOf(getMainLooper()).idle();
        assertTrue(snacks(activity.getWindow().getDecorView()).contains("The greenlist is empty"));

        db.insertGreenlist("a.org", "A");
        db.insertGreenlist("b.org", "B");
        // Inserted rows reach greenlistMap only through this reload, and its work is finished by
        // the idle that follows.
        BrowserActivity.prepareGreenlist(activity);
        shadowOf(getMainLooper()).idle();
        WebView web = activity.findViewById(R.id.browserContent);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.b.org/", null);
        assertTrue(BrowserActivity.greenMode);

        shadowOf(activity).clickMenuItem(R.id.action_browser_greenlist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.greenList);
        View root = dialog.getWindow().getDecorView();
        // The count is known from the adapter at once, but row 0's view is read only after idling;
        // its title B shows the newest insert comes first.
        assertEquals(2, list.getCount());
        shadowOf(getMainLooper()).idle();
        assertEquals("B", ((TextView) list.getChildAt(0).findViewById(R.id.greenlistTitle)).getText().toString());

        // newest first: b.org; undo keeps it (the empty-list snackbar times out first, so the new one is
        // not queued behind it, where Material holds it only weakly)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Only the position matters to the listener here, so the view is null; position 0 is
        // b.org.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(snacks(root).contains("b.org deleted"));
        root.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Waiting past the snackbar's lifetime lets any pending delete run, so the row count of 2
        // and the map entry prove the undo kept b.org.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, db.countRows("greenlist_id", "greenlist", null));
        assertTrue(BrowserActivity.greenlistMap.containsKey("b.org"));

        // without undo it goes from the table, the list and the map, and b.org is no longer green;
        // a second long press before that deletes its own entry, a.org
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(getMainLooper()).idle();
        // Position 1 is still a.org because b.org stays in the list until its snackbar ends; after
        // the wait both rows are gone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(getMainLooper()).idle();
        assertEquals(0, list.getCount());
        assertEquals(0, db.countRows("greenlist_id", "greenlist", null));
        assertFalse(BrowserActivity.greenlistMap.containsKey("b.org"));
        // The same page start as before now leaves greenMode off, because the map no longer holds
        // b.org.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.b.org/", null);
        assertFalse(BrowserActivity.greenMode);
    }
}
