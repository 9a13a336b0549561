/*
 * Shared helpers for the friend and connection tests, plus a test of the friend list itself. name
 * makes a 64-character name from one letter, and friend inserts a friend the way verification
 * leaves it. until polls a condition while running the main looper. laidOut, rows and row lay out
 * the list and read its rows back as text; dialog, message and snackbar read what the UI last
 * showed. The test checks ordering, trust labels, the title count, and narrowing by search text
 * and by the filter spinner.
 */
package app.browser.one;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FriendListTest extends TestSupport {

    static String name(char c) {
        // 64 characters, the length the add dialog requires of a hash; for example, name('a') is
        // 64 copies of 'a'.
        return String.valueOf(c).repeat(64);
    }

    // a friend as verifyInstance leaves it: named, and trusted ones without problems
    static void friend(ConnectionDatabase database, char c, String alias, boolean trusted) {
        // Inserted as a single friend, not a group.
        database.insertInstance(name(c), "", alias, false, trusted, "");
        if (trusted) {
            // Only trusted friends have their problems cleared, which is what lets them show as
            // Trusted.
            database.updateInstanceProblems(alias, "");
        }
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, running the main looper each time so
        // work posted to it can finish.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails here if the condition never became true.
        assertTrue(condition.getAsBoolean());
    }

    // the list with its rows laid out on a phone-sized screen
    static ListView laidOut(ListView list) {
        // Without measure and layout, a ListView has no child views to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    // each shown row as "alias:trust label", or "alias:connected"
    static List<String> rows(MainActivity main) {
        ShadowLooper.idleMainLooper();
        ListView list = laidOut(main.findViewById(R.id.instanceList));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            TextView trust = row.findViewById(R.id.instanceTrust);
            // The trust label shows when it is visible, otherwise "connected" if that indicator is
            // visible, otherwise nothing.
            rows.add(((TextView) row.findViewById(R.id.instanceAlias)).getText() + ":"
                    + (trust.getVisibility() == View.VISIBLE ? trust.getText()
                    : row.findViewById(R.id.instanceConnected).getVisibility() == View.VISIBLE ? "connected" : ""));
        }
        return rows;
    }

    // the row of the friend list that shows the alias
    static View row(MainActivity main, String alias) {
        ListView list = main.findViewById(R.id.instanceList);
        // Runs the looper and lays out the list before searching it.
        rows(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.instanceAlias)).getText().toString().equals(alias)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test when no row shows the alias.
        throw new AssertionError(alias + " not listed");
    }

    static AlertDialog dialog() {
        // Runs pending work so a dialog that was just asked for is created.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // the text of the snackbar shown in the window, which is then let go
    static String snackbar(View root) {
        // Half a second lets the snackbar appear; the text view is then read and the snackbar is
        // given four seconds to go away before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView text = root.findViewById(com.google.android.material.R.id.snackbar_text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Null when no snackbar was shown.
        return text == null ? null : text.getText().toString();
    }

    // job 2: connected first, trust labels, count; search text and filter spinner narrow the list
    @Test
    public void listConnectedFirstAndNarrowed() throws Exception {
        ConnectionDatabase database = database();
        friend(database, 'a', "Anna", true);
        friend(database, 'd', "Dan", false);
        friend(database, 'n', "Nat", true);
        friend(database, 'z', "Zed", true);
        MainActivity main = startPastLogin().get();
        assertEquals("[Anna:Trusted, Dan:Unverified, Nat:Trusted, Zed:Trusted]", rows(main).toString());
        assertEquals("Friends (4)", main.getTitle().toString());

        // the page reports Nat connected
        new WebAppInterface(main, MainActivity.webView).setConnectedPeers(new String[] {name('p') + "5-" + name('n') + "key"});
        ShadowLooper.idleMainLooper();
        // A connected friend moves to the top, and its trust label gives way to "connected".
        assertEquals("[Nat:connected, Anna:Trusted, Dan:Unverified, Zed:Trusted]", rows(main).toString());

        MainActivity.InstanceFragment fragment = (MainActivity.InstanceFragment) MainActivity.getFragment(main, 0);
        // Matches any alias with an "n": Nat, Anna and Dan, but not Zed.
        fragment.searchView.setText("N");
        until(() -> fragment.adapter.getCount() == 3);
        assertEquals("[Nat:connected, Anna:Trusted, Dan:Unverified]", rows(main).toString());
        // The title shows the filtered count out of the total.
        assertEquals("Friends (3 of 4)", main.getTitle().toString());

        // Filter 1 keeps trusted friends only.
        fragment.filterSpinner.setSelection(1);
        until(() -> fragment.adapter.getCount() == 2);
        assertEquals("[Nat:connected, Anna:Trusted]", rows(main).toString());
        // Filter 2 keeps untrusted friends only.
        fragment.filterSpinner.setSelection(2);
        until(() -> fragment.adapter.getCount() == 1);
        assertEquals("[Dan:Unverified]", rows(main).toString());
    }
}
