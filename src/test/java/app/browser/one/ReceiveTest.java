/*
 * Exercises the receiving side of WebAppInterface, with ChatTest's shadow of the page recording
 * every script the app runs on it. ChatTest.addPeer makes a trusted friend, and ChatTest.fromPeer
 * builds messages as that friend would send them. handleData is fed those messages; the results
 * are read back through count, on the database tables, and scripts, on the recorded calls. The
 * first test follows one accepted message into storage, the display, the relay copy and a
 * notification. The second feeds messages that must all be refused and checks that none is stored
 * or shown.
 */
package app.browser.one;

import static app.browser.one.ChatTest.PEER;
import static app.browser.one.ChatTest.PEER_HASH;
import static app.browser.one.ChatTest.PEER_ID;
import static app.browser.one.ChatTest.PEER_NAME;
import static app.browser.one.ChatTest.PEER_PUBLIC;
import static app.browser.one.ChatTest.count;
import static app.browser.one.ChatTest.scripts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shadowed page collects its scripts in ChatTest.Page.scripts, which TestSupport.resetApp
 * empties before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTest.Page.class)
public class ReceiveTest extends TestSupport {

    @Test
    public void messageFromFriendIsDecryptedStoredAndShown() throws Exception {
        // startPastLogin restores MainActivity's UI first, so that there is a page to show and
        // relay the message.
        MainActivity activity = startPastLogin().get();
        WebAppInterface page = ChatTest.addPeer(activity);
        ConnectionDatabase database = ConnectionDatabase.getInstance(activity);
        // verifyInstance trusted the friend whose hash matched, and kept its name and key
        assertEquals(1, count(activity, "instance", "instance_alias = 'Bob' AND instance_trusted = 1 AND instance_problems = '' AND instance_hash = '' AND instance_name = '" + PEER_NAME + "' AND instance_public_key = '" + PEER_PUBLIC + "'"));

        String message = ChatTest.fromPeer(activity, "hello there");
        // handleData is given the sender's id, its alias and the encrypted message, in that order.
        page.handleData(PEER_ID, "bob", message);

        // The stored row names the friend by its instance name, while the display call below uses
        // the alias "Bob".
        assertEquals(1, count(activity, "connection", "connection_direction = 'received from' AND connection_contents = 'hello there' AND connection_partner = '" + PEER_NAME + "'"));
        assertEquals(List.of("displayMessage(\"Bob\", \"hello there\", false, null);"), scripts("displayMessage("));
        // the page is told to pass the message on as a secret copy
        assertEquals(List.of("sendMessage(\"\", \"" + message + "\", true);"), scripts("sendMessage("));
        // The notification is posted under MainActivity.MESSAGE_NOTIFICATION_ID, and its title is
        // the message_notification_message string.
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(NotificationManager.class)).getNotification(MainActivity.MESSAGE_NOTIFICATION_ID);
        assertEquals(activity.getString(R.string.message_notification_message), notification.extras.getString(Notification.EXTRA_TITLE));
        // Bob's birth date is stored as the number that Utility.parseUtcTimestamp makes of
        // MainActivity.instanceTimestamp.
        assertEquals(String.valueOf(Utility.parseUtcTimestamp(MainActivity.instanceTimestamp)), database.selectValue("instance_birth_date", "instance", "instance_alias = 'Bob'"));

        // the friend's relay key is kept as its key
        String mine = MainActivity.instanceName;
        // For the length of this call the device takes the friend's name, so the parameters it
        // builds read as the friend's. The name is restored at once because this static outlives
        // the test.
        MainActivity.instanceName = PEER;
        String relayMessage = ConnectionUtility.makeConnectionParameters(activity, ConnectionUtility.getPublicKey(activity), true);
        MainActivity.instanceName = mine;
        page.handleData(PEER_ID, "bob", relayMessage);
        // After this message Bob's stored key is this device's relay key, no longer PEER_PUBLIC.
        assertEquals(ConnectionUtility.getRelayKey(activity), database.selectValue("instance_public_key", "instance", "instance_alias = 'Bob'"));
    }

    @Test
    public void whatDoesNotDecryptIsRefused() throws Exception {
        MainActivity activity = startPastLogin().get();
        WebAppInterface page = ChatTest.addPeer(activity);

        // meant for another device: kept to be passed on, shown nowhere; its secret copy clears it
        String forOther = ContentUtility.encryptMessage(activity, "not for me", PEER_PUBLIC);
        // This message is encrypted to the friend's public key, so this device cannot read it; it
        // stays in store_forward with an empty instance name.
        page.handleData(PEER_ID, "bob", forOther);
        assertEquals(1, count(activity, "store_forward", "store_forward_instance_name = ''"));
        // The secret copy of the same message removes it: the count over all rows falls from 1 to
        // 0.
        page.handleSecretMessage(PEER_ID, "bob", forOther);
        assertEquals(0, count(activity, "store_forward", null));

        // from a device that is no friend
        String mine = MainActivity.instanceName;
        // Under this name the message claims to come from a device that is not in the instance
        // table. The name is restored right after, as in the first test.
        MainActivity.instanceName = "stranger";
        page.handleData(PEER_ID, "bob", ContentUtility.encryptMessage(activity, "from a stranger", null));
        MainActivity.instanceName = mine;

        // a key of the wrong length
        page.handleData(PEER_HASH + "7-" + PEER_NAME + "00", "bob", ChatTest.fromPeer(activity, "short key"));

        // a time code that does not belong to the message's time
        String message = ChatTest.fromPeer(activity, "late");
        // The regular expression keeps only the &a001= parameter of a second message. The next
        // line swaps it into the first message, so that message carries a time code made for
        // another message.
        String otherTimeCode = ChatTest.fromPeer(activity, "other").replaceAll(".*(&a001=[^&]*).*", "$1");
        page.handleData(PEER_ID, "bob", message.replaceAll("&a001=[^&]*", otherTimeCode));

        // None of the four refused messages left a Message row or a displayMessage call.
        assertEquals(0, count(activity, "connection", "connection_object_type = 'Message'"));
        assertEquals(List.of(), scripts("displayMessage("));

        // a hash that no friend has verifies nobody
        ConnectionDatabase.getInstance(activity).insertInstance("", "", "Carol", false, false, "C".repeat(64));
        // The hash D repeated 64 times matches no friend. Carol, whose hash is C repeated 64
        // times, stays untrusted and nameless, and the 64 E's that lead the second argument become
        // no instance's name.
        page.verifyInstance("D".repeat(64), "E".repeat(64) + PEER_PUBLIC);
        assertEquals(1, count(activity, "instance", "instance_alias = 'Carol' AND instance_trusted = 0 AND instance_name = ''"));
        assertEquals(0, count(activity, "instance", "instance_name = '" + "E".repeat(64) + "'"));
    }
}
