/*
 * Robolectric tests for the connection log dialog opened from the main menu. Rows are inserted
 * straight into the database with timestamps a minute or more in the past, then the activity is
 * started past login and the log is opened. The test reads the shown rows back as "partner
 * objectType" strings after every filter change. It then drives the details dialog and the delete
 * confirmation, and checks the database after each step. A second test checks that an empty log
 * shows a snackbar and no dialog.
 */
package app.browser.one;

import static app.browser.one.FriendListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsLogTest extends TestSupport {

    /**
     * Timestamp string for a moment the given number of milliseconds before now. For example,
     * ago(60000) is one minute back, so the rows inserted below sort from newest to oldest as 60
     * s, 120 s, 180 s and 240 s ago.
     */
    private static String ago(long millis) {
        return String.valueOf(System.currentTimeMillis() - millis);
    }

    // the partner and object type of each row the log shows
    private static List<String> rows(AlertDialog dialog) {
        // Runs pending main-looper work first, so a filter change has reached the adapter before
        // the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The list must be measured and laid out, or it has no child views to read.
        ListView list = laidOut(dialog.findViewById(R.id.connections));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.connectionPartner)).getText() + " " + ((TextView) row.findViewById(R.id.connectionObjectType)).getText());
        }
        return rows;
    }

    // a choice as the spinner makes it, handing the chosen view to its listener
    private static void choose(AlertDialog dialog, int spinner, int position) {
        // The property is set only around this one call and cleared right after, so spinners
        // elsewhere in the test run keep Robolectric's default selection behaviour.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // job 5: the log from the menu, its filters, a details page and a delete with confirmation
    @Test
    public void logFiltersDetailsDelete() throws Exception {
        ConnectionDatabase database = database();
        friend(database, 'a', "Anna", true);
        // Partner 'a' is a friend named Anna; partner 'b' has no instance row, so the log shows
        // its raw 64-character name.
        database.insertConnection(ago(60000), name('a'), "", "sent to", "Message", "Hi Anna", "Hi Anna", "", "", "Online", "Connected");
        database.insertConnection(ago(120000), name('b'), "", "received from", "File", "photo.jpg", "", "", "", "Online", "Connected");
        // An object type of "Hello" is treated as a handshake, which the default handshake filter
        // hides.
        database.insertConnection(ago(180000), name('a'), "", "received from", "Hello", "", "", "", "", "Online", "Connected");
        // a transfer still waiting for its secret is dropped when the log opens
        database.insertConnection(ago(240000), name('a'), "", "received from", "File", "part.jpg", "", "secret", "1", "Online", "Connected");
        MainActivity main = startPastLogin().get();

        shadowOf(main).clickMenuItem(R.id.action_connections);
        AlertDialog dialog = dialog();
        // An unknown partner's name is cut to its first 16 characters followed by " . . .".
        String partner = name('b').substring(0, 16) + " . . .";
        // Only two of the three remaining rows show by default: the Hello row is hidden.
        assertEquals("[Anna Message, " + partner + " File]", rows(dialog).toString());
        assertEquals("Connections (2)", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The pending transfer is gone from the table as soon as the log opens, not merely hidden:
        // 4 inserted minus 1 leaves 3.
        assertEquals(3, database.countRows("connection_id", "connection", null));

        // Position 3 of the type filter keeps only File rows, and the title count follows the
        // filtered list.
        choose(dialog, R.id.connectionTypeFilter, 3);
        assertEquals("[" + partner + " File]", rows(dialog).toString());
        assertEquals("Connections (1)", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        choose(dialog, R.id.connectionTypeFilter, 0);
        choose(dialog, R.id.connectionHandshakeFilter, 1);
        // Handshake filter 1 shows handshakes as well, and instance filter 1 keeps only friends,
        // so partner 'b' drops out and Anna's two rows remain.
        choose(dialog, R.id.connectionInstanceFilter, 1);
        assertEquals("[Anna Message, Anna Hello]", rows(dialog).toString());
        choose(dialog, R.id.connectionInstanceFilter, 0);
        // Handshake filter 2 shows handshakes only.
        choose(dialog, R.id.connectionHandshakeFilter, 2);
        assertEquals("[Anna Hello]", rows(dialog).toString());
        choose(dialog, R.id.connectionHandshakeFilter, 0);
        // Order filter 1 lists the oldest first: 'b' at 120 s ago comes before Anna at 60 s ago.
        choose(dialog, R.id.connectionOrderFilter, 1);
        assertEquals("[" + partner + " File, Anna Message]", rows(dialog).toString());

        ListView list = laidOut(dialog.findViewById(R.id.connections));
        // After the reversed order, position 1 is Anna's Message row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog details = dialog();
        String page = shadowOf((WebView) details.findViewById(R.id.message)).getLastLoadData().data;
        assertTrue(page, page.contains("sent to Message<br>Anna<h4>") && page.contains("Hi Anna") && page.contains("Online<br>Connected"));
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // The list is laid out again because the details dialog ran in between.
        list.getOnItemLongClickListener().onItemLongClick(list, laidOut(list).getChildAt(1), 1, 1);
        AlertDialog confirm = dialog();
        // The expected text is built from the item's own date, so the check does not depend on the
        // formatting rules or the time zone.
        String date = Utility.formatDate(((ConnectionItem) list.getItemAtPosition(1)).date, null, null, true);
        assertEquals("This deletes the connection with Anna of " + date + ".\n\nAre you sure?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits two seconds so the delete and the list refresh have finished before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The deleted row is gone, and the Hello row stays hidden by the default filter.
        assertEquals("[" + partner + " File]", rows(dialog).toString());
        assertNull(database.selectValue("connection_id", "connection", "connection_object = 'Hi Anna'"));
    }

    // an empty log shows a message instead of the dialog
    @Test
    public void emptyLogShowsMessage() throws Exception {
        // Only creates an empty database, so the log has no rows.
        database();
        MainActivity main = startPastLogin().get();
        shadowOf(main).clickMenuItem(R.id.action_connections);
        assertEquals("No connections", snackbar(main.getWindow().getDecorView()));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
