/*
 * Robolectric tests for the friend add and edit dialogs and for the actions on rows of the friend
 * list. Friends are inserted with FriendListTest.friend, and the main activity is started past
 * login. Helpers open the add dialog, fill its fields, tick group members and press OK. submit
 * returns the snackbar text, so null means the dialog accepted its input. The tests cover adding a
 * friend and a group, every rejection in the add dialog, group edits, groups built from more
 * friends than the dialog lays out rows for, trust changes, clearing problems, deletion, and
 * deletion during a search.
 */
package app.browser.one;

import static app.browser.one.FriendListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FriendEditTest extends TestSupport {

    private static AlertDialog addDialog(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_add_instance);
        return dialog();
    }

    private static void set(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    // ticks "group" and taps the given rows of the trusted friends
    private static void members(AlertDialog dialog, int... positions) {
        ((CheckBox) dialog.findViewById(R.id.instanceGroup)).setChecked(true);
        // The trusted-friend list only fills after the group box is ticked and the looper runs.
        ShadowLooper.idleMainLooper();
        ListView list = dialog.findViewById(R.id.trustedInstances);
        for (int position : positions) {
            // Each tap toggles the row. Calling the helper again adds to the rows already ticked,
            // because ticking the group box a second time changes nothing.
            list.performItemClick(list.getChildAt(position), position, position);
        }
    }

    // the snackbar that the OK button of the dialog shows
    private static String submit(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Null means no snackbar was shown, which is how an accepted dialog shows up.
        return snackbar(dialog.getWindow().getDecorView());
    }

    // job 3: a friend added by alias and code, and a group of two trusted friends
    @Test
    public void addFriendAndGroup() throws Exception {
        ConnectionDatabase database = database();
        friend(database, 'a', "Anna", true);
        friend(database, 'n', "Nat", true);
        MainActivity main = startPastLogin().get();

        AlertDialog dialog = addDialog(main);
        set(dialog, R.id.instanceAlias, "Bob");
        set(dialog, R.id.instanceCode, "ABCDEFGHJ");
        assertNull(submit(dialog));
        assertFalse(dialog.isShowing());
        // Only the hex of the code's hash is stored, not the code itself.
        assertEquals(Utility.bytesToHex(Crypto.generateHash("ABCDEFGHJ")), database.selectValue("instance_hash", "instance", "instance_alias = 'Bob'"));

        dialog = addDialog(main);
        members(dialog, 0, 1);
        assertNull(submit(dialog));
        // A group stores its members' names joined by commas; with no alias typed, its alias is
        // their aliases joined the same way.
        assertEquals(name('a') + "," + name('n'), database.selectValue("instance_name", "instance", "instance_alias = 'Anna,Nat'"));
        // Rows are ordered by alias, and the group sits between its members.
        assertEquals("[Anna:Trusted, Anna,Nat:Group, Bob:Unverified, Nat:Trusted]", rows(main).toString());
    }

    // each check of the add dialog shows its message and keeps the dialog open
    @Test
    public void addChecks() throws Exception {
        ConnectionDatabase database = database();
        friend(database, 'a', "Anna", true);
        friend(database, 'n', "Nat", true);
        database.insertInstance(name('a') + "," + name('n'), "", "Old group", true, false, "");
        AlertDialog dialog = addDialog(startPastLogin().get());
        // The checks fire in a fixed order: alias, code or hash, hash length, code length, alias
        // taken, member count, and a duplicate group.
        assertEquals("Enter an alias", submit(dialog));
        set(dialog, R.id.instanceAlias, "Bob");
        assertEquals("Enter a code or a hash", submit(dialog));
        set(dialog, R.id.instanceHash, "ABC");
        ((EditText) dialog.findViewById(R.id.instanceHash)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("A hash has 64 characters", snackbar(dialog.getWindow().getDecorView()));
        assertTrue(dialog.isShowing());
        set(dialog, R.id.instanceHash, "");
        set(dialog, R.id.instanceCode, "ABCDEFGH");
        assertEquals("A code has at least 9 characters", submit(dialog));
        set(dialog, R.id.instanceAlias, "Anna");
        set(dialog, R.id.instanceCode, "ABCDEFGHJ");
        assertEquals("The alias Anna is already used", submit(dialog));
        members(dialog, 0);
        // Only Anna is ticked so far.
        assertEquals("Choose two or more trusted friends", submit(dialog));
        // Ticking Nat as well makes the same pair as "Old group", which is rejected even under a
        // different alias.
        members(dialog, 1);
        assertEquals("A group of these friends already exists", submit(dialog));
        assertTrue(dialog.isShowing());
        // None of the rejected attempts added a row: only Anna, Nat and Old group are there.
        assertEquals(3, database.countRows("instance_id", "instance", null));
    }

    // a group's edit starts with its members ticked, keeps two or more and a free alias
    @Test
    public void editGroup() throws Exception {
        ConnectionDatabase database = database();
        friend(database, 'a', "Anna", true);
        friend(database, 'n', "Nat", true);
        friend(database, 'z', "Zed", true);
        database.insertInstance(name('a') + "," + name('n'), "", "Team", true, false, "");
        MainActivity main = startPastLogin().get();
        row(main, "Team").findViewById(R.id.instanceAlias).performClick();
        AlertDialog dialog = dialog();
        // The ticks are set after the dialog opens, so the looper must run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = dialog.findViewById(R.id.trustedInstances);
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1) && !list.isItemChecked(2));

        // Unticking Anna leaves Nat alone, which is too few members.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Choose two or more trusted friends", submit(dialog));
        set(dialog, R.id.instanceAlias, "Zed");
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("The alias Zed is already used", submit(dialog));
        set(dialog, R.id.instanceAlias, MainActivity.username);
        // The user's own name cannot be used as an alias.
        assertEquals(MainActivity.username + " is your own user name", submit(dialog));
        set(dialog, R.id.instanceAlias, "Team");
        // Keeping the group's own alias is not treated as a clash.
        assertNull(submit(dialog));
        // The members are now Nat and Zed after Anna was dropped and Zed was added.
        assertEquals(name('n') + "," + name('z'), database.selectValue("instance_name", "instance", "instance_alias = 'Team'"));
    }

    // a group out of more trusted friends than the dialogs lay out rows for
    @Test
    public void groupOfManyTrustedFriends() throws Exception {
        ConnectionDatabase database = database();
        for (char c : "abcdef".toCharArray()) {
            friend(database, c, "F" + c, true);
        }
        MainActivity main = startPastLogin().get();
        AlertDialog dialog = addDialog(main);
        members(dialog, 0, 1);
        assertNull(submit(dialog));
        row(main, "Fa,Fb").findViewById(R.id.instanceAlias).performClick();
        dialog = dialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = dialog.findViewById(R.id.trustedInstances);
        // Fewer than six rows are laid out, yet row 5 can still be asked for, so ticks are kept by
        // position and not only on the row views.
        assertTrue(list.getChildCount() < 6 && list.isItemChecked(0) && list.isItemChecked(1) && !list.isItemChecked(5));
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertNull(submit(dialog));
        // The alias made when the group was added stays unchanged after the edit.
        assertEquals(name('a') + "," + name('b') + "," + name('c'), database.selectValue("instance_name", "instance", "instance_alias = 'Fa,Fb'"));
    }

    // job 4: edit and trust, untrust, clear problems, delete with confirmation
    @Test
    public void editTrustClearDelete() throws Exception {
        ConnectionDatabase database = database();
        friend(database, 'a', "Anna", true);
        friend(database, 'd', "Dan", false);
        friend(database, 'e', "Eve", true);
        // Eve is trusted but has a problem recorded after friend cleared it, so her problems
        // button shows.
        database.updateInstanceProblems("Eve", "Key changed");
        MainActivity main = startPastLogin().get();
        View window = main.getWindow().getDecorView();

        row(main, "Dan").findViewById(R.id.instanceAlias).performClick();
        AlertDialog dialog = dialog();
        set(dialog, R.id.instanceAlias, "Danny");
        set(dialog, R.id.instanceName, "typed over");
        ((CheckBox) dialog.findViewById(R.id.instanceTrusted)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The trust box in the edit dialog saves trust together with the new alias.
        assertEquals("1", database.selectValue("instance_trusted", "instance", "instance_alias = 'Danny'"));

        // Tapping a trusted friend's label asks before taking the trust away.
        row(main, "Anna").findViewById(R.id.instanceTrust).performClick();
        dialog = dialog();
        assertEquals("This makes Anna untrusted.\n\nAre you sure?", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Anna is now untrusted", snackbar(window));

        View problems = row(main, "Eve").findViewById(R.id.instanceProblems);
        assertEquals(View.VISIBLE, problems.getVisibility());
        problems.performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Problems of Eve cleared", snackbar(window));
        assertEquals("[Anna:Untrusted, Danny:Unknown, Eve:Trusted]", rows(main).toString());

        ListView list = main.findViewById(R.id.instanceList);
        // Danny is at position 1 in the list: Anna, Danny, Eve.
        list.getOnItemLongClickListener().onItemLongClick(list, row(main, "Danny"), 1, 1);
        dialog = dialog();
        assertEquals("Are you sure?", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds let the delete and the list reload finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(database.selectValue("instance_id", "instance", "instance_alias = 'Danny'"));
        assertEquals("[Anna:Untrusted, Eve:Trusted]", rows(main).toString());
        // The title count follows the delete.
        assertEquals("Friends (2)", main.getTitle().toString());
    }

    // a friend deleted while a search is typed is gone from every search
    @Test
    public void deleteDuringSearch() throws Exception {
        ConnectionDatabase database = database();
        friend(database, 'a', "Anna", true);
        friend(database, 't', "Tamar", true);
        friend(database, 'u', "Tanya", true);
        MainActivity main = startPastLogin().get();
        MainActivity.InstanceFragment fragment = (MainActivity.InstanceFragment) MainActivity.getFragment(main, 0);
        fragment.searchView.setText("ta");
        // Anna does not contain "ta", so only Tamar and Tanya match.
        until(() -> fragment.adapter.getCount() == 2);
        ListView list = main.findViewById(R.id.instanceList);
        // Position 0 is within the filtered list, where Tamar comes first.
        list.getOnItemLongClickListener().onItemLongClick(list, row(main, "Tamar"), 0, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fragment.searchView.setText("tam");
        // The friend is gone from a new search too, not only from the list that was on screen.
        until(() -> fragment.adapter.getCount() == 0);
        fragment.searchView.setText("");
        // Clearing the search shows that the unfiltered list lost the friend as well.
        until(() -> fragment.adapter.getCount() == 2);
        assertEquals("[Anna:Trusted, Tanya:Trusted]", rows(main).toString());
    }
}
