/*
 * Exercises WebAppInterface, the object MainActivity registers on its WebView as "Android", by
 * calling its methods the way page script would and checking the effects. With ChatTest.Page as a
 * shadow, ChatTest.scripts returns the scripts sent to the page that begin with a given text, and
 * last takes the newest, so each assertion sees the reply to the call just made. The tests cover
 * data queries answered through named callbacks, connecting a peer, sending the relay key and
 * handling calls. They also cover the page's UI helpers: snackbars, toasts, notifications,
 * dialogs, the keyboard and stopping a file transfer. MainActivity.webRtcUrl is static and one
 * test changes it, so its value is saved when the test object is built and restored after each
 * test.
 */
package app.browser.one;

import static app.browser.one.ChatTest.PEER_ID;
import static app.browser.one.ChatTest.PEER_KEYS;
import static app.browser.one.ChatTest.PEER_NAME;
import static app.browser.one.ChatTest.scripts;
import static app.browser.one.ChatTest.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTest.Page.class)
public class PageHelpersTest extends TestSupport {

    private final String webRtcUrl = MainActivity.webRtcUrl;

    @After
    public void restore() {
        MainActivity.webRtcUrl = webRtcUrl;
    }

    private static String last(String start) {
        List<String> found = scripts(start);
        // Throws if nothing with that start was sent, so a missing reply fails the test.
        return found.get(found.size() - 1);
    }

    private static Notification notification(MainActivity activity) {
        // All page notifications use WebAppInterface.notificationId, so this returns the latest
        // one posted.
        return shadowOf((NotificationManager) activity.getSystemService(NotificationManager.class)).getNotification(WebAppInterface.notificationId);
    }

    @Test
    public void pageAsksForThisDevicesData() throws Exception {
        MainActivity activity = startPastLogin().get();
        WebAppInterface page = (WebAppInterface) shadowOf(MainActivity.webView).getJavascriptInterface("Android");

        // Each getter takes a script function name and answers by calling it with one quoted
        // string; here the instance hash and public key are joined with no separator.
        page.getInstanceData("ready");
        assertEquals("ready(\"" + ConnectionUtility.getInstanceHash(MainActivity.instanceId) + ConnectionUtility.getPublicKey(activity) + "\");", last("ready("));
        // Zeroing the score first means a positive value proves getUserHash computed it; the reply
        // appends the score to credentialsText.
        MainActivity.performanceScore = 0;
        page.getUserHash("hash");
        assertTrue(MainActivity.performanceScore > 0);
        assertEquals("hash(\"" + MainActivity.credentialsText + MainActivity.performanceScore + "\");", last("hash("));
        page.getUsername("name");
        // The name must be 16 characters drawn from the allowed-characters resource, which is
        // placed inside a regex character class.
        assertTrue(last("name(").matches("name\\(\"[" + activity.getString(R.string.pref_username_allowed_characters) + "]{16}\"\\);"));
        page.getServerHost("host");
        assertEquals("host(\"" + MainActivity.remoteServerName + "\");", last("host("));

        // a friend added by its code waits to be verified
        ConnectionDatabase.getInstance(activity).insertInstance("", "", "Carol", false, false, "C".repeat(64));
        // The inserted row reaches the page only after this broadcast makes the activity reload
        // its instances, and ChatTest.idle lets that happen.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("app.cymevio.one.RELOAD_INSTANCES_AND_REFRESH"));
        ChatTest.idle();
        page.getUnverifiedInstance("unverified");
        assertEquals("unverified(\"" + "C".repeat(64) + "\");", last("unverified("));
    }

    @Test
    public void pageConnectsPeersAndCalls() throws Exception {
        // Set before the activity starts, so it is the address the activity uses; @After restores
        // the old value.
        MainActivity.webRtcUrl = "https://localhost/noint/index.html";
        MainActivity activity = startPastLogin().get();
        WebAppInterface page = ChatTest.addPeer(activity);

        page.setConnectedPeers(new String[] {PEER_ID});
        ChatTest.idle();
        MainActivity.InstanceFragment fragment = (MainActivity.InstanceFragment) MainActivity.getFragment(activity, 0);
        // Reporting the peer's id as connected marks the first adapter item connected.
        assertTrue(fragment.adapter.getItem(0).isConnected());

        // the relay key goes to the connected trusted friend
        page.sendRelayKeyToFriends("");
        // Splitting the sendMessage script on quotes gives the query string at index 3, after the
        // opening text, the peer id and the separator. In it, a00 holds a secret encrypted for the
        // peer, which opens with PEER_KEYS' private key, and a0000 holds the relay key encrypted
        // with that secret.
        Map<String, String> parameters = Utility.parseQueryString(last("sendMessage(\"" + PEER_ID + "\", ").split("\"")[3], StandardCharsets.UTF_8);
        String secret = Crypto.decryptPrivate(parameters.get("a00"), Crypto.getPrivateKeyAsString(PEER_KEYS));
        assertEquals(ConnectionUtility.getRelayKey(activity), Crypto.decryptMessage(parameters.get("a0000"), secret));

        // voice button of the friend's row
        View voice = fragment.adapter.getView(0, null, fragment.getView().findViewById(R.id.instanceList)).findViewById(R.id.voice);
        assertTrue(voice.isEnabled());
        voice.performClick();
        assertEquals("requestLocalStream(true, false);", last("requestLocalStream("));
        // The call target is the text "Bob--" followed by PEER_NAME.
        assertEquals("setTargets(\"Bob--" + PEER_NAME + "\");", last("setTargets("));

        // an incoming call: notification and a snackbar whose button answers it
        page.confirmCall(PEER_ID, "Answer", 0);
        ChatTest.idle();
        String calling = activity.getString(R.string.message_confirm_call, "Bob");
        assertEquals(calling, notification(activity).extras.getString(Notification.EXTRA_TEXT));
        // Hiding the WebView first means the VISIBLE check proves that answering brought it back.
        MainActivity.webView.setVisibility(View.GONE);
        snackbar(activity.getWindow().getDecorView(), calling).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("acceptCall();", last("acceptCall("));
        assertEquals(View.VISIBLE, MainActivity.webView.getVisibility());

        page.closeCall("Call ended", "OK", 0);
        ChatTest.idle();
        assertEquals(View.GONE, MainActivity.webView.getVisibility());
        assertNotNull(snackbar(activity.getWindow().getDecorView(), "Call ended"));
        // With empty texts the call still closes, and the script releases the "my-video" stream.
        page.closeCall("", "", 0);
        assertEquals("deassignStream(\"my-video\");", last("deassignStream("));

        // After showWebRtc(false), closing the chat leaves the WebView GONE.
        MainActivity.showWebRtc(false);
        page.closeChat("", 0);
        ChatTest.idle();
        assertEquals(View.GONE, MainActivity.webView.getVisibility());
    }

    @Test
    public void pageShowsMessagesAndAsks() throws Exception {
        MainActivity activity = startPastLogin().get();
        WebAppInterface page = (WebAppInterface) shadowOf(MainActivity.webView).getJavascriptInterface("Android");

        page.showPopup("Saved", "OK", 1, 0);
        page.showToast("Hello", false);
        page.showNotification("Note", 0);
        // The snackbar, toast and notification are queued, so one idle is enough before all three
        // are checked.
        ChatTest.idle();
        assertNotNull(snackbar(activity.getWindow().getDecorView(), "Saved"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals("Note", notification(activity).extras.getString(Notification.EXTRA_TEXT));

        page.displayMessage("Title", "Body");
        AlertDialog message = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(message).getTitle());
        assertEquals("Body", ((TextView) message.findViewById(R.id.message)).getText().toString());

        page.getResponse("Name", "Your name?", false, "answer");
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.response)).setText("Ann \"A\"");
        // The answer is sent with its quotes escaped, so Ann "A" reaches the callback as "Ann
        // \"A\"" and stays a valid script string.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatTest.idle();
        assertEquals("answer(\"Ann \\\"A\\\"\");", last("answer("));

        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(InputMethodManager.class);
        // The keyboard is shown first, so its hidden state afterwards proves dismissKeyboard
        // worked.
        keyboard.showSoftInput(MainActivity.webView, 0);
        page.dismissKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // stopping a transfer: sending ends, and what still arrives of it is ignored
        WebAppInterface.fileTransferActive = true;
        // Both flags are set as they would be during a transfer; stopping must clear the active
        // flag, turn receiving off and show the canceled message.
        WebAppInterface.fileTransferInProgress = true;
        page.stopFileTransfer();
        ChatTest.idle();
        assertFalse(WebAppInterface.fileTransferActive);
        assertFalse(WebAppInterface.receiveEnabled);
        assertNotNull(snackbar(activity.getWindow().getDecorView(), activity.getString(R.string.message_file_transfer_canceled)));
    }
}
