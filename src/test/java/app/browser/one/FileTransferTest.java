/*
 * Robolectric tests for sending and receiving files through the page bridge, with the page stubbed
 * by ChatTest.Page, which records the scripts the app runs. file writes a byte pattern into the
 * app's files and exposes it through the FileProvider. send plays the page's file button, the
 * chooser result and the confirmation dialog, then collects the segments from the recorded
 * sendData scripts. readAsPeer decrypts a segment the way the receiving friend would. The tests
 * cover a direct send in numbered segments, a camera image stored while its friend is absent and
 * sent once the friend connects, and received segments assembled into a saved download.
 */
package app.browser.one;

import static app.browser.one.ChatTest.PEER;
import static app.browser.one.ChatTest.PEER_ID;
import static app.browser.one.ChatTest.PEER_KEYS;
import static app.browser.one.ChatTest.PEER_NAME;
import static app.browser.one.ChatTest.PEER_PUBLIC;
import static app.browser.one.ChatTest.count;
import static app.browser.one.ChatTest.scripts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatTest.Page.class)
public class FileTransferTest extends TestSupport {

    /** A file in the app's files, as the app's FileProvider hands it out. */
    static Uri file(Activity activity, String name, int size) throws Exception {
        // Fills byte i with i times 7 cut to a byte; for example, i = 37 gives 259, which becomes
        // 3. A changing pattern makes a reordered or dropped segment show in the comparison.
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7);
        }
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return FileProvider.getUriForFile(activity, "app.cymevio.one.fileprovider", file);
    }

    /** What the friend reads from a sent segment with its key: file name, segment number, bytes. */
    static String[] readAsPeer(String segment) {
        Map<String, String> parameters = Utility.parseQueryString(segment, StandardCharsets.UTF_8);
        // Parameter a5 carries the segment's secret, encrypted for the peer's public key; the file
        // name in a7 and the segment number in a10 are encrypted with that secret, while a8
        // carries the bytes as hex.
        String secret = Crypto.decryptPrivate(parameters.get("a5"), Crypto.getPrivateKeyAsString(PEER_KEYS));
        return new String[] {Crypto.decryptMessage(parameters.get("a7"), secret), Crypto.decryptMessage(parameters.get("a10"), secret), parameters.get("a8")};
    }

    /** The page's file button, the chooser's answer, and Yes in the confirmation; returns the segments sent. */
    static List<String> send(MainActivity activity, WebAppInterface page, String to, Uri uri, boolean secure) {
        page.sendFile(to, "Alice");
        // Hands the chooser's result back to the activity with the prepared file's URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((CompoundButton) dialog.findViewById(R.id.mode)).setChecked(secure);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ten seconds of main-looper time lets every segment go out.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        List<String> segments = new ArrayList<>();
        for (String script : scripts("sendData(")) {
            // Splitting sendData("to", "segment", ...) at the quotes puts the second quoted
            // argument at index 3.
            segments.add(script.split("\"")[3]);
        }
        return segments;
    }

    @Test
    public void chosenFileIsConfirmedAndSentInSegments() throws Exception {
        MainActivity activity = startPastLogin().get();
        WebAppInterface page = ChatTest.addPeer(activity);
        page.setConnectedPeers(new String[] {PEER_ID});
        Uri uri = file(activity, "notes.txt", 40000);

        List<String> segments = send(activity, page, PEER_ID, uri, false);

        TextView details = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.filesToSend);
        // 40000 bytes show as 40.00 KB (1000 bytes a kilobyte) and as 2 segments.
        assertEquals("notes.txt\n" + activity.getString(R.string.message_file_size, "40.00 KB", 2), details.getText().toString());
        assertEquals(2, scripts("sendData(\"" + PEER_ID + "\", ").size());
        // numbered count x stride + index; the last segment takes the rest
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++) {
            String[] segment = readAsPeer(segments.get(i));
            assertEquals("notes.txt", segment[0]);
            // With 2 segments and a stride of 100000, the numbers are 2 × 100000 + 1 = 200001 and
            // 200002.
            assertEquals(String.valueOf(200001 + i), segment[1]);
            received.write(Utility.hexToBytes(segment[2]));
        }
        // Concatenating the decoded segments in order must give back the file exactly.
        assertArrayEquals(Utility.readUriBytes(activity, uri), received.toByteArray());
        // Only the file name is checked in the log row, not its contents.
        assertEquals(1, count(activity, "connection", "connection_direction = 'sent to' AND connection_object_type = 'File' AND connection_object = 'notes.txt' AND connection_partner = '" + PEER_NAME + "'"));
    }

    @Test
    public void cameraImageForAbsentFriendIsStoredAndForwardedLater() throws Exception {
        MainActivity activity = startPastLogin().get();
        WebAppInterface page = ChatTest.addPeer(activity);

        // The friend has not been reported connected, so the picture cannot go out at once.
        page.launchCamera("", "Bob");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Written after the camera intent and before its result, taking the place of the picture
        // the camera would save.
        file(activity, "capture.jpg", 3000);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        ChatTest.idle();

        assertNotNull(ChatTest.snackbar(activity.getWindow().getDecorView(), activity.getString(R.string.message_file_will_be_forwarded)));
        // The stored rows are keyed by the camera's output URI as a string.
        String fileId = String.valueOf(camera.getParcelableExtra("output"));
        ConnectionDatabase database = ConnectionDatabase.getInstance(activity);
        assertEquals("capture.jpg", database.selectValue("store_forward_file_name", "store_forward", "store_forward_instance_name = '" + PEER_NAME + "' AND store_forward_file_id = '" + fileId + "'"));
        // A single segment is numbered 1 × 100000 + 1 = 100001.
        String stored = database.selectValue("store_forward_segment_data", "store_forward_segment", "store_forward_segment_code = '100001'");

        // the friend connects: the timer's next round sends the stored file and drops it
        page.setConnectedPeers(new String[] {PEER_ID});
        // Starts the message timer, whose next round finds the friend connected.
        ContentUtility.startMessageTimer(activity, MainActivity.webView, true);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        String[] segment = readAsPeer(scripts("sendData(\"" + PEER_ID + "\", ").get(0).split("\"")[3]);
        // The forwarded segment carries the same hex data that was stored.
        assertArrayEquals(new String[] {"capture.jpg", "100001", stored}, segment);
        // Both store-and-forward tables are empty once the file is sent.
        assertEquals(0, count(activity, "store_forward", null) + count(activity, "store_forward_segment", null));
    }

    @Test
    public void segmentsFromFriendAreAssembledIntoASavedFile() throws Exception {
        MainActivity activity = startPastLogin().get();
        WebAppInterface page = ChatTest.addPeer(activity);
        Uri uri = file(activity, "report.txt", 40000);

        // the friend's device sends it securely, with its own identity and keys, to this device
        String myId = MainActivity.credentialsText + "3-" + ConnectionUtility.getInstanceHash(MainActivity.instanceId) + ConnectionUtility.getPublicKey(activity);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String publicKey = ConnectionUtility.getPublicKey(activity);
        String privateKey = ConnectionUtility.getPrivateKey(activity);
        String mine = MainActivity.instanceName;
        // For the send, this device takes on the peer's keys and name, so the segments come out as
        // the peer would encrypt them for this device; the real values are put back right after.
        preferences.edit().putString("publicKey", PEER_PUBLIC).putString("privateKey", Crypto.getPrivateKeyAsString(PEER_KEYS)).commit();
        MainActivity.instanceName = PEER;
        page.setConnectedPeers(new String[] {myId});
        List<String> segments = send(activity, page, myId, uri, true);
        preferences.edit().putString("publicKey", publicKey).putString("privateKey", privateKey).commit();
        MainActivity.instanceName = mine;
        // Drops the send's scripts so that only this device's replies are recorded.
        ChatTest.Page.scripts.clear();

        // the first file saved to the downloads
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Receives what the app writes to the first downloads entry it creates.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/downloads/1"), saved);
        for (String segment : segments) {
            // The segments come in one by one as the page would deliver them from the peer.
            page.handleData(PEER_ID, "bob", segment);
        }
        ChatTest.idle();

        assertArrayEquals(Utility.readUriBytes(activity, uri), saved.toByteArray());
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(NotificationManager.class)).getNotification(MainActivity.notificationId);
        assertEquals(activity.getString(R.string.message_notification_file), notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(ChatTest.snackbar(activity.getWindow().getDecorView(), "Received report.txt from Bob"));
        // one row stays, without its contents
        assertEquals(1, count(activity, "connection", "connection_direction = 'received from' AND connection_object = 'report.txt' AND connection_secret = '' AND connection_contents = ''"));
        assertEquals(1, count(activity, "connection", "connection_direction = 'received from'"));
        // The sender gets a message confirming the file was received.
        assertEquals("Received report.txt", ChatTest.readAsPeer(scripts("sendMessage(\"" + PEER_ID + "\", ").get(0)));
    }
}
