/*
 * Robolectric tests of chat between this device and one friend whose identity and key pair the
 * test itself makes. The Page shadow records every script the app evaluates into the WebView, and
 * scripts() filters them by prefix. addPeer stores the friend and has the page verify it.
 * readAsPeer decrypts an outgoing sendMessage with the friend's private key, so a test can check
 * what the friend would read. The tests cover the chat button replaying history and a message sent
 * at once or held in store_forward until the timer delivers it.
 */
package app.browser.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTest.Page.class)
public class ChatTest extends TestSupport {

    /** The WebRTC page: keeps every script the app evaluates into it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so it collects across every WebView in the process; a test clears it itself
         * where it needs only new scripts.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The call still goes to ShadowWebView, so its normal behaviour and the callback stay
            // as they were.
            super.evaluateJavascript(script, callback);
        }
    }

    // the friend's device: its own instance id, code and keys
    static final String PEER = "peer-instance-id";
    /**
     * The friend is added by the hash of its code, as the add dialog stores it, before the page
     * has confirmed its name and key.
     */
    static final String PEER_HASH = ConnectionUtility.getInstanceHash("PEERCODE9");
    static final KeyPair PEER_KEYS = Crypto.generateKeyPair();
    static final String PEER_NAME = ConnectionUtility.getInstanceHash(PEER);
    static final String PEER_PUBLIC = Crypto.getPublicKeyAsString(PEER_KEYS);
    // the id the page gives the connected friend: credentials hash, performance score, name and key
    static final String PEER_ID = PEER_HASH + "7-" + PEER_NAME + PEER_PUBLIC;

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds the friend by its code, as the add dialog stores it, and lets the page verify it. */
    static WebAppInterface addPeer(MainActivity activity) {
        // Only the alias "Bob" and the code hash are known at first; name and key come from
        // verifyInstance.
        ConnectionDatabase.getInstance(activity).insertInstance("", "", "Bob", false, false, PEER_HASH);
        // The app registers the page's JavaScript interface on MainActivity.webView under the name
        // "Android".
        WebAppInterface page = (WebAppInterface) shadowOf(MainActivity.webView).getJavascriptInterface("Android");
        // The page reports the hash with the friend's name and public key run together, the same
        // form that closes PEER_ID. The looper is then idled so posted work on the verified friend
        // has run.
        page.verifyInstance(PEER_HASH, PEER_NAME + PEER_PUBLIC);
        idle();
        return page;
    }

    /** A message the friend's device makes for this one, through the same code. */
    static String fromPeer(Context context, String text) {
        String publicKey = ConnectionUtility.getPublicKey(context);
        String mine = MainActivity.instanceName;
        // encryptMessage takes the sender from the static instanceName, so it is swapped to the
        // friend's id. finally puts it back even if encryption throws, so later code still sees
        // this device's name.
        MainActivity.instanceName = PEER;
        try {
            // Encrypts to this device's own public key, as a friend's device would when writing to
            // it.
            return ContentUtility.encryptMessage(context, text, publicKey);
        } finally {
            MainActivity.instanceName = mine;
        }
    }

    /** The scripts that start with the given text. */
    static List<String> scripts(String start) {
        List<String> found = new ArrayList<>();
        for (String script : Page.scripts) {
            if (script.startsWith(start)) {
                found.add(script);
            }
        }
        return found;
    }

    /** What the friend reads from a message: a5 holds the secret for its key, a6 the text. */
    static String readAsPeer(String sendMessageScript) {
        // Splitting sendMessage("id", "query", ... on double quotes puts the id at index 1 and the
        // query string at index 3. This holds only while the id and the query contain no quote.
        Map<String, String> parameters = Utility.parseQueryString(sendMessageScript.split("\"")[3], StandardCharsets.UTF_8);
        // a5 is opened with the friend's private key to recover the secret, which then opens a6.
        String secret = Crypto.decryptPrivate(parameters.get("a5"), Crypto.getPrivateKeyAsString(PEER_KEYS));
        return Crypto.decryptMessage(parameters.get("a6"), secret);
    }

    /** The shown snackbar with the given text (its layout, which holds the action), or null. */
    static View snackbar(View view, String text) {
        // Searches the view tree depth first and returns the parent of the matching text view,
        // since that layout also holds the action button.
        if (view.getId() == com.google.android.material.R.id.snackbar_text && ((TextView) view).getText().toString().equals(text)) {
            return (View) view.getParent();
        }
        // The instanceof check in the loop condition ends the search at views that have no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = snackbar(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static int count(Context context, String table, String where) {
        // Counts with "*", so where is the only filter and may be null for the whole table.
        return ConnectionDatabase.getInstance(context).countRows("*", table, where);
    }

    @Test
    public void chatButtonSetsTargetsAndReplaysHistory() throws Exception {
        MainActivity activity = startPastLogin().get();
        addPeer(activity);
        // A message received from the friend just now, so the chat has one line of history to
        // replay.
        ConnectionDatabase.getInstance(activity).insertConnection(String.valueOf(System.currentTimeMillis()), PEER_NAME, "", "received from", "Message", "hello", "hello", "", "", "", "");
        MainActivity.InstanceFragment fragment = (MainActivity.InstanceFragment) MainActivity.getFragment(activity, 0);
        // Builds the first row of the friend list so its chat button can be clicked as on screen.
        View row = fragment.adapter.getView(0, null, fragment.getView().findViewById(R.id.instanceList));

        row.findViewById(R.id.chat).performClick();

        // The click selects the friend, sets the page's target to alias and name joined by "--",
        // clears the chat, replays history and shows the WebView.
        assertEquals("Bob", ((Friend) ConnectionUtility.selection.get(0)).alias);
        assertEquals(List.of("setTargets(\"Bob--" + PEER_NAME + "\");"), scripts("setTargets("));
        assertEquals(1, scripts("clearChatMessages(").size());
        assertTrue(scripts("displayMessage(").get(0).startsWith("displayMessage(\"Bob\", \"hello\", false, "));
        assertEquals(View.VISIBLE, MainActivity.webView.getVisibility());

        // a name with a quote in it is matched as it is
        ConnectionDatabase.getInstance(activity).insertConnection(null, "O'Neil", "", "received from", "Message", "hi", "hi", "", "", "", "");
        WebAppInterface.displayChatHistory(activity, MainActivity.webView, new Friend("O'Neil", "", "Ona", false, true, 0, "", "", ""));
        assertTrue(scripts("displayMessage(").get(1).startsWith("displayMessage(\"Ona\", \"hi\", false, "));
    }

    @Test
    public void messageIsSentOrStoredAndForwardedByTheTimer() throws Exception {
        MainActivity activity = startPastLogin().get();
        WebAppInterface page = addPeer(activity);
        // With the friend connected, prepareMessage sends straight to its page id.
        page.setConnectedPeers(new String[] {PEER_ID});

        page.prepareMessage(PEER_ID, "Bob", "hi Bob");
        String sent = scripts("sendMessage(").get(0);
        assertTrue(sent.startsWith("sendMessage(\"" + PEER_ID + "\", "));
        assertEquals("hi Bob", readAsPeer(sent));
        // A sent message is also logged as a "sent to" connection with the friend's name as
        // partner.
        assertEquals(1, count(activity, "connection", "connection_direction = 'sent to' AND connection_contents = 'hi Bob' AND connection_partner = '" + PEER_NAME + "'"));

        // the friend goes away: the message waits, and each round of the timer offers it to the page
        page.setConnectedPeers(new String[0]);
        Page.scripts.clear();
        // No friend is connected, so the message goes into store_forward under the friend's name
        // instead of being sent.
        page.prepareMessage("", "Bob", "later");
        assertEquals(1, count(activity, "store_forward", "store_forward_text = 'later' AND store_forward_instance_name = '" + PEER_NAME + "'"));
        ContentUtility.startMessageTimer(activity, MainActivity.webView, true);
        // Ten seconds of looper time run one timer round. The stored message is offered to the
        // page with an empty id and its attempt count rises to 1.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("later", readAsPeer(scripts("sendMessage(\"\", ").get(0)));
        assertEquals(1, count(activity, "store_forward", "store_forward_attempts = 1"));

        // back again: the next round sends it to the friend and drops it from the store
        page.setConnectedPeers(new String[] {PEER_ID});
        Page.scripts.clear();
        // Forty-five more seconds reach a later round. With the friend connected again it goes to
        // PEER_ID and its store_forward row is deleted.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertEquals("later", readAsPeer(scripts("sendMessage(\"" + PEER_ID + "\", ").get(0)));
        assertEquals(0, count(activity, "store_forward", null));
    }
}
