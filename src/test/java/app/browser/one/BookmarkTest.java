/*
 * Robolectric tests of the bookmark dialog that BrowserActivity opens from its bookmark button,
 * checked against the bookmark and greenlist tables. open drives a page load the way the app and
 * the WebView would, so that adding a bookmark sees a finished page; showBookmarks clicks the
 * button and returns the dialog. The tests cover adding with and without a greenlist entry,
 * search, opening, deleting behind an undo snackbar, sharing, setting the home page, and the
 * refusals for the home page, duplicates and unfinished pages.
 */
package app.browser.one;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Job 18: bookmarks in BrowserActivity's bookmark dialog
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest extends TestSupport {
    BrowserActivity activity;
    WebView web;
    ConnectionDatabase db;

    @Before
    public void start() {
        activity = startBrowser(new Intent(Intent.ACTION_MAIN)).get();
        web = activity.findViewById(R.id.browserContent);
        db = ConnectionDatabase.getInstance(activity);
    }

    // loads a page as the app does and reports it started and finished as the WebView would
    void open(String url) {
        // loadAddress reads the address from the static currentUrl, so that field has to be set
        // before the call.
        BrowserActivity.currentUrl = url;
        activity.loadAddress(activity, web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    // a snackbar queued behind a showing one is only weakly held and may be collected: let the shown one time out
    static void snackbarTimesOut() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    AlertDialog showBookmarks() {
        activity.findViewById(R.id.bookmark).performClick();
        // Runs posted work so that the dialog, and any snackbar it shows, exist before the latest
        // dialog is fetched.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void addWithAndWithoutGreenlistThenSearchAndOpen() throws Exception {
        open("https://www.Example.com/page");
        AlertDialog dialog = showBookmarks();
        assertTrue(snacks(activity.getWindow().getDecorView()).contains("No bookmarks"));
        dialog.findViewById(R.id.add).performClick();
        shadowOf(getMainLooper()).idle();
        // The stored URL has its host lowercased and a trailing slash added, and the greenlist
        // holds the bare domain example.com.
        assertEquals("https://www.example.com/page/", db.selectValue("bookmark_url", "bookmark", null));
        assertEquals("example.com", db.selectValue("greenlist_url", "greenlist", null));
        assertTrue(BrowserActivity.greenlistMap.containsKey("example.com"));

        open("https://news.org/a");
        dialog.findViewById(R.id.addBookmarkOnly).performClick();
        // addBookmarkOnly leaves the greenlist alone, so the table still holds just the row from
        // the first add.
        assertEquals(1, db.countRows("greenlist_id", "greenlist", null));
        ListView list = dialog.findViewById(R.id.bookmarkList);
        assertEquals(2, list.getCount());
        EditText search = dialog.findViewById(R.id.search);
        // The filter ignores case: NEWS keeps only the news.org bookmark, and an empty filter
        // brings both back.
        search.setText("NEWS");
        assertEquals(1, list.getCount());
        search.setText("");
        assertEquals(2, list.getCount());
        // Runs pending work before a child view of the list is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("https://news.org/a/", ((TextView) list.getChildAt(0).findViewById(R.id.bookmarkUrl)).getText().toString());

        // newest first: the example.com bookmark is second
        list.performItemClick(null, 1, 0);
        // Clicking an entry loads its URL in the WebView and closes the dialog.
        assertEquals("https://www.example.com/page/", shadowOf(web).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deleteWaitsForTheUndoSnackbar() throws Exception {
        db.insertBookmark("https://a.org/", "A");
        db.insertBookmark("https://b.org/", "B");
        AlertDialog dialog = showBookmarks();
        ListView list = dialog.findViewById(R.id.bookmarkList);
        View root = dialog.getWindow().getDecorView();

        // Position 0 is the newest bookmark, b.org. A row is only deleted once its snackbar ends
        // without undo, so after undo and five seconds both rows remain.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(snacks(root).contains("Bookmark deleted"));
        root.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, list.getCount());
        assertEquals(2, db.countRows("bookmark_id", "bookmark", null));

        // without undo the row goes when the snackbar times out
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, list.getCount());
        // With b.org gone, a.org is the only row left.
        assertEquals("https://a.org/", db.selectValue("bookmark_url", "bookmark", null));

        // a second long press replaces the snackbar: each deletes the bookmark it was pressed on
        db.insertBookmark("https://c.org/", "C");
        dialog.dismiss();
        // Reopening rebuilds the list with c.org at 0 and a.org at 1, the two rows the presses
        // fall on; a count of 0 shows that neither deletion was lost.
        dialog = showBookmarks();
        list = dialog.findViewById(R.id.bookmarkList);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(getMainLooper()).idle();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, db.countRows("bookmark_id", "bookmark", null));
    }

    @Test
    public void shareAndSetHome() throws Exception {
        db.insertBookmark("https://a.org/", "Apples");
        open("https://b.org/x");
        AlertDialog dialog = showBookmarks();

        dialog.findViewById(R.id.shareBookmarks).performClick();
        // The share button starts a chooser, and the share intent carrying the text is its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Each bookmark is written as its title, a blank line, its URL, a blank line and a ----
        // separator; the open page b.org is not bookmarked, so only Apples appears.
        assertEquals("Apples\n\nhttps://a.org/\n\n----\n\n", share.getStringExtra(Intent.EXTRA_TEXT));

        // the question and what it stores are BrowserMenuTest's; here the button reaches it and the home icon lights
        dialog.findViewById(R.id.setHome).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(BrowserActivity.bookmarkActive);
    }

    @Test
    public void addRefusesLoadingHomeAndDuplicatePages() throws Exception {
        View content = activity.findViewById(R.id.content_main);
        open(MainActivity.homeUrl);
        // An open page equal to MainActivity.homeUrl is refused with a snackbar and adds no row.
        activity.addBookmark(activity, content, false, web);
        shadowOf(getMainLooper()).idle();
        assertTrue(snacks(content.getRootView()).contains("This page is the home page"));

        open("https://c.org/");
        // Each wait lets the previous snackbar end, so that the next message is the one showing
        // when it is read.
        snackbarTimesOut();
        activity.addBookmark(activity, content, false, web);
        snackbarTimesOut();
        // The second add of c.org finds the row from the first one and is refused.
        activity.addBookmark(activity, content, false, web);
        shadowOf(getMainLooper()).idle();
        assertTrue(snacks(content.getRootView()).contains("This page is already bookmarked"));

        // Started but never finished, so d.org counts as still loading and the add is refused; the
        // single row left is c.org.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://d.org/", null);
        snackbarTimesOut();
        activity.addBookmark(activity, content, false, web);
        shadowOf(getMainLooper()).idle();
        assertTrue(snacks(content.getRootView()).contains("Wait until the page has loaded"));
        assertEquals(1, db.countRows("bookmark_id", "bookmark", null));
    }
}
