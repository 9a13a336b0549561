/*
 * Bridges the app's native side and the JavaScript page in a WebView in both directions. Static
 * helpers compose page calls such as sendMessage, sendData or updateProgressMeter as script text
 * and queue them on the UI thread through evaluateScript. The @JavascriptInterface methods are
 * what the page calls back into for peer lists, incoming data, dialogs, notifications and identity
 * values. Connected peers live in ConnectionUtility.connectionCache, which setConnectedPeers
 * rebuilds and most lookups scan. Sending goes prepareFileSend, then SendFileClickListener, then
 * SendFileSegmentTask, through targetPeers and fileTransferActive. Receiving goes
 * handleSecretMessage to handleData, whose static counters follow one incoming file at a time.
 */
package app.browser.one;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import peers.PeerInstance;

public class WebAppInterface {

    /**
     * Incremented before each notify, so every notification gets its own id and earlier ones are
     * not replaced.
     */
    static int notificationId = 0;
    /**
     * Holds the Handler that SendFileClickListener posts segment tasks to; it is replaced for
     * every target peer.
     */
    static Handler handler;
    /**
     * Set by SendFileClickListener when sending starts and cleared by the last segment task or by
     * stopFileTransfer. Every SendFileSegmentTask checks it before sending.
     */
    static boolean fileTransferActive = false;

    Context context;
    WebView webView;
    NotificationChannel notificationChannel;
    static boolean pendingSendEnabled = true;
    /**
     * When false, handleData still stores incoming segments but no longer counts them toward
     * reassembly; stopFileTransfer turns it off during a receive.
     */
    static boolean receiveEnabled = true;
    /**
     * State of the one incoming file being counted: its name, sender and mode, plus how many
     * segments arrived against how many the segment numbers announce.
     */
    static String currentFileName = "";
    static String currentSenderName = "";
    static String currentTransferMode = "";
    static int receivedSegments = 0;
    static int expectedSegments = 0;
    /**
     * True from the first counted segment of a file until the count reaches expectedSegments.
     * While it is set, segments with any other name or sender are stored but not counted.
     */
    static boolean fileTransferInProgress = false;
    static long lastSegmentTime = 0;
    static CountDownTimer segmentTimer;
    /**
     * A list of two-element lists, [instance name, public key], read by index in
     * SendFileClickListener and SendFileSegmentTask. prepareFileSend fills it with one peer;
     * sendFileToAllFriends replaces it with the trusted instances.
     */
    static ArrayList targetPeers = new ArrayList();

    /** Instantiate the interface and set the context. */
    WebAppInterface(Context c, WebView w) {
        context = c;
        webView = w;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // showNotification passes the channel id "1" to its builder. Creating a channel with an
        // existing id again does not add a second channel.
        notificationChannel = new NotificationChannel("1", context.getString(R.string.app_notification_channel_text, context.getString(R.string.app_name)), NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.canShowBadge();
        notificationChannel.setShowBadge(true);
        notificationChannel.canBypassDnd();
        AudioAttributes att = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), att);
        notificationChannel.canBubble();
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Only queues a call to the page's acceptCall(). Like the other script wrappers, it discards
     * the JavaScript return value.
     */
    static void acceptCall(Context context, WebView webView) {
        Log.d("WebAppInterface", "acceptCall");
        String script = "acceptCall();";
        evaluateScript(context, webView, script, null);
    }

    /**
     * Context and webView are not used; only the two flags change.
     */
    static void setFlags(Context context, WebView webView, boolean pendingSend, boolean receive) {
        pendingSendEnabled = pendingSend;
        receiveEnabled = receive;
    }

    /**
     * Cancels and drops segmentTimer when one is set; with no timer it does nothing.
     */
    static void cancelTimer() {
        if (segmentTimer != null) {
            segmentTimer.cancel();
            segmentTimer = null;
        }

    }

    static void clearChatMessages(Context context, WebView webView) {
        Log.d("WebAppInterface", "clearChatMessages");
        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);
        // Deletes stored Message rows through deleteConnections with
        // MainActivity.connectionLifetime, then asks the page to clear its view.
        connectionDatabase.deleteConnections(MainActivity.connectionLifetime, "Message");
        String script = "clearChatMessages();";
        evaluateScript(context, webView, script, null);
    }

    static void deassignStream(Context context, WebView webView, String elementId) {
        Log.d("WebAppInterface", "deassignStream - elementId = " + elementId);
        String script = "deassignStream(" + "\"" + elementId + "\");";
        evaluateScript(context, webView, script, null);
    }

    /**
     * Replays stored messages into the page in date order. A group target covers every friend in
     * ConnectionUtility.selection; otherwise it covers the one friend.
     */
    static void displayChatHistory(Context context, WebView webView, Friend friend) {
        Log.d("WebAppInterface", "displayChatHistory");
        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);
        String clause;
        ArrayList messages;
        ArrayList<String> names = new ArrayList<>();
        if (friend.isGroup()) { // target = trusted instances
            // Builds one placeholder per selected friend so the names are bound, not inlined.
            // Three friends give "connection_partner IN (?,?,?)" after the trailing comma is
            // dropped.
            clause = "connection_object_type = 'Message'" +
                    " AND connection_partner IN (";
            StringBuilder builder = new StringBuilder();
            for (Friend ff : (ArrayList<Friend>) ConnectionUtility.selection) {
                builder.append("?,");
                names.add(ff.instanceName);
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            clause = clause + builder.toString();
            clause = clause + ")";
        }
        else { // target = a single instance
            clause = "connection_object_type = 'Message' AND connection_partner = ?";
            names.add(friend.instanceName);
        }

        messages = connectionDatabase.query(
                "connection_date, connection_partner, connection_direction, connection_object",
                "connection",
                clause,
                "connection_date, connection_partner, connection_direction, connection_object",
                "connection_date ASC",
                names.toArray(new String[0]));

        // A null result is treated as no history.
        if (messages != null) {
            String previousMessage = "";
            String username = "";
            for (ArrayList message : (ArrayList<ArrayList>) messages) {
                long timestamp = 0;
                try {
                    // Dates are stored in milliseconds and shown in seconds. A non-numeric date
                    // leaves 0, which later becomes a JavaScript null timestamp.
                    timestamp = Long.valueOf((String) message.get(0)) / 1000;
                }
                catch (NumberFormatException exception) {
                    // ignore
                }
                String instanceName = (String) message.get(1);
                String direction = (String) message.get(2);
                String messageString = (String) message.get(3);
                // Skips a sent message whose text equals the row just before it, which collapses
                // the per-recipient rows that sendMessageToAllFriends writes for one broadcast.
                // Received messages are never skipped.
                if (direction.equals("sent to") && messageString.equals(previousMessage)) {
                    continue;
                }
                // In a group, the alias comes from the selected friend whose instance name matches
                // the row's partner.
                if (friend.isGroup()) { // target = trusted instances
                    for (Friend ff : (ArrayList<Friend>) ConnectionUtility.selection) {
                        if (instanceName.equals(ff.instanceName)) {
                            username = ff.alias;
                            break;
                        }
                    }
                }
                else { // target = a single instance
                    username = friend.alias;
                }
                String displayUsername;
                // Only received messages carry a name; sent ones show an empty username.
                if (direction.equals("received from")) {
                    displayUsername = username;
                }
                else {
                    displayUsername = "";
                }
                String displayTimestamp = null;
                if (timestamp > 0) {
                    displayTimestamp = String.valueOf(timestamp);
                }
                Log.d("WebAppInterface", "displayChatHistory - displayTimestamp = " + displayTimestamp + " / displayUsername = " + displayUsername + " / message = " + messageString);
                // Text goes through escapeJs because it lands inside double-quoted literals.
                // displayTimestamp is inserted bare, so it is either a number or the literal null.
                String script = "displayMessage(" + "\"" + escapeJs(displayUsername) + "\", \"" + escapeJs(messageString) + "\", " + false + ", " + displayTimestamp + ");";
                evaluateScript(context, webView, script, null);
                previousMessage = messageString;
            }
        }
    }

    static void evaluateScript(Context context, WebView webView, String script, ValueCallback callback) {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        webView.evaluateJavascript(script, callback);
                    }
                    else {
                        // Without a caller callback, a no-op one is supplied and the script's
                        // result is ignored.
                        webView.evaluateJavascript(script, new ValueCallback() {
                            public void onValue(String s) {
                            }

                            @Override
                            public void onReceiveValue(Object o) {
                                onValue((String) o);
                            }
                        });
                    }
                }
            });
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Scans the connection cache linearly by instance name and returns null when the peer is not
     * there.
     */
    static PeerInstance findPeer(String instanceName) {
        for (PeerInstance peerInstance : (ArrayList<PeerInstance>) ConnectionUtility.connectionCache) {
            if (peerInstance.instanceName.equals(instanceName)) {
                return peerInstance;
            }
        }
        return null;
    }

    /**
     * Returns the peer id that setConnectedPeers stored, which the page uses as a send target. It
     * returns null when the cache is empty or lacks the instance.
     */
    static String getPeerAlias(String instanceName) {
        if (ConnectionUtility.connectionCache == null || ConnectionUtility.connectionCache.size() == 0) {
            return null;
        }
        for (PeerInstance peerInstance : (ArrayList<PeerInstance>) ConnectionUtility.connectionCache) {
            if (peerInstance.instanceName.equals(instanceName)) {
                return peerInstance.peerId;
            }
        }
        return null;
    }

    /**
     * 0 means unknown: either the peer is absent or it reported no score that could be parsed.
     */
    static int getPeerPerformanceScore(String instanceName) {
        for (PeerInstance peerInstance : (ArrayList<PeerInstance>) ConnectionUtility.connectionCache) {
            if (peerInstance.instanceName.equals(instanceName)) {
                return peerInstance.performanceScore;
            }
        }
        return 0;
    }

    /**
     * Benchmarks this device by timing 100 encrypt-then-decrypt round trips of a random string of
     * segmentSize characters, each with a new passphrase. The result is elapsed milliseconds, so a
     * larger score means a slower device. prepareFileSend compares it with the peer's score.
     */
    static int measurePerformance(Context context) {
        // random string from the allowed characters
        String randomText = context.getString(R.string.instanceHash_allowed_characters);
        randomText = Crypto.generateRandomString(randomText, ContentUtility.segmentSize);

        long currentTime = System.currentTimeMillis();
        for (int i = 0; i < 100; i++) {
            // generate passphrase
            String allowedCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String passphrase = Crypto.generateRandomString(allowedCharacters, 43);
            String secret = Crypto.encryptMessage(randomText, passphrase);
            // decrypt again to time a full round trip
            Crypto.decryptMessage(secret, passphrase);
        }
        long timeElapsed = System.currentTimeMillis() - currentTime;
        Log.d("WebAppInterface", "getPerformanceScore - score = " + timeElapsed);

        return (int) timeElapsed;
    }

    static void hangUpCalls(Context context, WebView webView) {
        Log.d("WebAppInterface", "hangUpCalls");
        String script = "hangUp();";
        evaluateScript(context, webView, script, null);
    }

    /**
     * A peer counts as connected exactly when its instance name is in the cache that
     * setConnectedPeers last built.
     */
    static boolean isPeerConnected(String instanceName) {
        if (ConnectionUtility.connectionCache == null || ConnectionUtility.connectionCache.size() == 0) {
            return false;
        }
        for (PeerInstance peerInstance : (ArrayList<PeerInstance>) ConnectionUtility.connectionCache) {
            if (peerInstance.instanceName.equals(instanceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes comma-separated instance names. With allPeers true every name must be connected; with
     * false one is enough. For "a,b" with only a connected, allPeers true gives false and allPeers
     * false gives true.
     */
    static boolean arePeersConnected(String instanceNames, boolean allPeers) {
        if (ConnectionUtility.connectionCache == null || ConnectionUtility.connectionCache.size() == 0) {
            return false;
        }
        String[] instanceNamesSplit = instanceNames.split(",");
        for (String instanceName : instanceNamesSplit) {
            if (allPeers) {
                if (!isPeerConnected(instanceName)) {
                    return false;
                }
            }
            else {
                if (isPeerConnected(instanceName)) {
                    return true;
                }
            }
        }
        // Reached when no name decided early: all names are connected when allPeers is true, and
        // none are when it is false. An empty cache returns false in both modes.
        return allPeers;
    }

    /**
     * Prepares one file for one peer. It picks the source, checks the size and resolves the
     * recipient. It stores the file for later when the peer is offline; otherwise it fills
     * targetPeers and shows the confirm dialog, whose Yes button is a SendFileClickListener.
     */
    static void prepareFileSend(Context context, WebView webView, String peerInstanceName, String instanceAlias, String fileId) {
        Log.d("WebAppInterface", "prepareData - toUsername = " + instanceAlias + " / mFilePathUri = " + MainActivity.uploadUri + " / fileId = " + fileId);
        // Needs either a picked file or a stored file id.
        if (MainActivity.uploadUri == null && fileId == null) {
            Log.e("WebAppInterface", "prepareData - mFilePathUri and fileId are null");
            return;
        }

        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);

        // get reference to MainActivity.InstanceFragment
        MainActivity.InstanceFragment frag = (MainActivity.InstanceFragment) MainActivity.getFragment(context, 0);
        // Network and status texts are read from the instance fragment now, and the last segment
        // task saves them with the sent connection row.
        String networkStatus = frag.networkStatusView.getText().toString();
        String status = frag.statusView.getText().toString();

        // get file size
        long fileSize = 0;
        long maxSize;
        if (MainActivity.uploadUri != null) {
            fileSize = Utility.getFileSize(context, MainActivity.uploadUri);
            // The cap is segmentStride segments, the most that the count × stride + index segment
            // numbering can carry. Stored files skip this check and show a size of 0.
            maxSize = ((long) ContentUtility.segmentStride) * ContentUtility.segmentSize;
            if (fileSize > maxSize) {
                Utility.showSimpleSnackbar(context, webView, context.getString(R.string.message_file_too_large, Utility.displayFileSize(maxSize)), Snackbar.LENGTH_LONG, 0, R.color.colorError);
                return;
            }
        }

        // get fileName and type
        String fileName = "";
        String type = "";
        if (MainActivity.uploadUri != null) {
            fileName = Utility.getDisplayName(context, MainActivity.uploadUri);
            type = Utility.getMimeType(context, MainActivity.uploadUri);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            Log.d("WebAppInterface", "prepareData - mimeType = " + type + " / extension = " + extension);
            // A pick with no display name gets no_name plus the MIME extension, such as
            // no_name.jpg for image/jpeg.
            if (fileName == null) {
                fileName = "no_name" + "." + extension;
            }
        }
        else { // fileId is not null
            // Stored files keep their name and type in the store_forward row; fileId is
            // quote-escaped for the literal.
            fileName = connectionDatabase.selectValue("store_forward_file_name", "store_forward", "store_forward_file_id = '" + escapeSql(fileId) + "'");
            type = connectionDatabase.selectValue("store_forward_file_mime_type", "store_forward", "store_forward_file_id = '" + escapeSql(fileId) + "'");
        }

        String instanceName;
        String instancePublicKey;
        // A peer id is split after its first hyphen into a 64-character instance name and the
        // public key that follows. With no hyphen, indexOf gives -1 and the whole string is split.
        if (peerInstanceName != null && !peerInstanceName.equals("")) {
            String s = peerInstanceName.substring(peerInstanceName.indexOf("-") + 1);
            instancePublicKey = s.substring(64);
            Log.d("WebAppInterface", "prepareData - publicKey = " + instancePublicKey);
            instanceName = s.substring(0, 64);
        }
        else if (instanceAlias == null) {
            // Without a peer id, the alias is needed for the database lookup.
            Log.e("WebAppInterface", "prepareData - instanceName is null");
            return;
        }
        else {
            instanceName = connectionDatabase.selectValue("instance_name", "instance", "instance_alias = '" + escapeSql(instanceAlias) + "'");
            instancePublicKey = connectionDatabase.selectValue("instance_public_key", "instance", "instance_alias = '" + escapeSql(instanceAlias) + "'");
        }

        // check whether recipient is connected
        if (!isPeerConnected(instanceName)) {
            Log.d("WebAppInterface", "prepareData - recipient not connected; store file to forward later");
            // Any earlier stored entry under the same uri string is removed first so retries do
            // not pile up. The file is then cut into stored segments, and the row is added only if
            // that succeeds. An offline recipient ends the send here.
            connectionDatabase.deleteStoreForwardFile(String.valueOf(MainActivity.uploadUri));
            if (ContentUtility.disassembleFile(context, String.valueOf(MainActivity.uploadUri))) {
                connectionDatabase.insertStoreForward(instanceName, "", "", String.valueOf(MainActivity.uploadUri), fileName, type);
                Utility.showSimpleSnackbar(context, webView, context.getString(R.string.message_file_will_be_forwarded), Snackbar.LENGTH_LONG, 0, R.color.colorPrimary);
            }
            else {
                Utility.showSimpleSnackbar(context, webView, context.getString(R.string.message_file_encoding_error), Snackbar.LENGTH_LONG, 0, R.color.colorError);
            }
            return;
        }

        // get performance score of peer
        int peerPerformanceScore = getPeerPerformanceScore(instanceName);

        // The list is reset to this single recipient, with the instance name at index 0 and the
        // key at index 1, the order the send path reads.
        targetPeers.clear();
        ArrayList peer = new ArrayList();
        peer.add(0, instanceName);
        peer.add(1, instancePublicKey);
        targetPeers.add(peer);

        // get reference to inflater
        LayoutInflater inflater = LayoutInflater.from(context);

        // inflate dialog layout
        final View confirmSendView = inflater.inflate(R.layout.dialog_send_file, null);
        TextView messageView = confirmSendView.findViewById(R.id.message);
        TextView performanceView = confirmSendView.findViewById(R.id.performance);
        TextView fileModeDescription = confirmSendView.findViewById(R.id.modeDescription);
        TextView fileDelayDescription = confirmSendView.findViewById(R.id.delayDescription);
        TextView filesToSendView = confirmSendView.findViewById(R.id.filesToSend);
        SwitchMaterial fileModeSwitch = confirmSendView.findViewById(R.id.mode);
        SwitchMaterial fileDelaySwitch = confirmSendView.findViewById(R.id.delay);

        // set message text
        messageView.setText(context.getString(R.string.message_send_file_confirmation) + "\n\n" + context.getString(R.string.message_are_you_sure));

        // set filesToSend text
        String fileDetails = fileName + "\n" + context.getString(R.string.message_file_size, Utility.displayFileSize(fileSize), (fileSize / ContentUtility.segmentSize));
        // The compression note is added only for MIME types containing "image".
        if (MainActivity.compressImages && type.contains("image")) {
            fileDetails = fileDetails + "\n" + context.getString(R.string.message_file_compressed, MainActivity.imageQuality);
        }
        filesToSendView.setText(fileDetails);

        // display performance indicator
        double performanceDifferential = 0;
        // With the own score unmeasured (0), the differential stays 0 rather than dividing by
        // zero. For example, own 200 and peer 300 give 0.5, while peer 150 gives -0.25.
        if (MainActivity.performanceScore > 0) {
            performanceDifferential = (double) (peerPerformanceScore - MainActivity.performanceScore) / MainActivity.performanceScore;
        }
        Log.e("WebAppInterface", "prepareData - performanceScore = " + MainActivity.performanceScore + " / peerPerformanceScore = " + peerPerformanceScore + " / performanceDifferential = " + performanceDifferential);
        performanceView.setText(
                context.getString(
                        R.string.message_send_file_performance,
                        Math.round(Math.abs(performanceDifferential) * 100),
                        performanceDifferential > 0 ? "faster" : "slower"));

        // adjust file transfer delay
        fileDelayDescription.setText(context.getString(R.string.label_sendFileDelay, "Normal device"));
        // Above 0.2 the long delay is preselected. The user can still turn it off, because
        // SendFileClickListener reads the switch, and it applies its own extra factor from 0.5 up.
        if (performanceDifferential > 0.2) {
            fileDelaySwitch.setChecked(true);
            fileDelayDescription.setText(context.getString(R.string.label_sendFileDelay, "Slower device"));
            Log.e("WebAppInterface", "prepareData - target slower than 0.2; use longer delay");
        }
        fileDelaySwitch.setSwitchTextAppearance(context, R.color.switch_text_color_state_list_mode);
        // Keeps the description in step with the switch when the user toggles it.
        fileDelaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    fileDelayDescription.setText(context.getString(R.string.label_sendFileDelay, "Slower device"));
                }
                else { // fileDelaySwitch is not checked, so the normal delay is used
                    fileDelayDescription.setText(context.getString(R.string.label_sendFileDelay, "Normal device"));
                }
            }
        });

        // set file encryption switch text
        fileModeDescription.setText(context.getString(R.string.label_sendFileMode, "Fast"));
        fileModeSwitch.setSwitchTextAppearance(context, R.color.switch_text_color_state_list_mode);
        // The description starts as Fast; SendFileClickListener treats a checked mode switch as
        // encrypted sending.
        fileModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    fileModeDescription.setText(context.getString(R.string.label_sendFileMode, "Secure (slower)"));
                } else { // fileModeSwitch is not checked, so file encryption mode is fast (no encryption)
                    fileModeDescription.setText(context.getString(R.string.label_sendFileMode, "Fast"));
                }
            }
        });

        // create dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(confirmSendView);
        alertDialogBuilder.setTitle(context.getString(R.string.dialog_title_send_file));
        // The listener keeps both switches, so their state when Yes fires decides mode and delay.
        DialogInterface.OnClickListener sendFileClickListener = new SendFileClickListener(fileModeSwitch, fileDelaySwitch, performanceDifferential, fileName, context, webView, fileId, connectionDatabase, networkStatus, status);
        alertDialogBuilder.setPositiveButton("Yes", sendFileClickListener);
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel only hides the WebRTC view; targetPeers keeps this recipient until the
                // next send resets it.
                MainActivity.hideWebRtc(context);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.show();
        // With transfer options off, or with no alias given, Yes is clicked at once. The
        // forwarding path always passes no alias. The switch states set above are then used
        // without user input.
        if (!MainActivity.showTransferOptions || instanceAlias == null) {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    static void prepareToForwardFile(Context context, WebView webView, String instanceName, String fileId) {
        Log.d("WebAppInterface", "prepareToForwardFile - fileId = " + fileId);
        // Clearing uploadUri makes prepareFileSend take the stored-file branch, and the null alias
        // makes its dialog confirm itself.
        MainActivity.uploadUri = null;
        prepareFileSend(context, webView, instanceName, null, fileId);
    }

    static void prepareToForwardMessage(Context context, WebView webView, String instanceAlias, String instanceName, String message) {
        Log.d("WebAppInterface", "prepareToForwardMessage - text = " + message);
        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);

        // get reference to MainActivity.InstanceFragment
        MainActivity.InstanceFragment frag = (MainActivity.InstanceFragment) MainActivity.getFragment(context, 0);
        String networkStatus = frag.networkStatusView.getText().toString();
        String status = frag.statusView.getText().toString();

        // instanceAlias here is a peer id; the key starts after the 64-character name that follows
        // its first hyphen.
        String s = instanceAlias.substring(instanceAlias.indexOf("-") + 1);
        String instancePublicKey = s.substring(64);

        // The plain text is recorded as sent before the copy encrypted with the peer's key goes
        // out.
        connectionDatabase.insertConnection(String.valueOf(System.currentTimeMillis()), instanceName, "", "sent to", "Message", message, message, "", "", networkStatus, status);
        String encryptedMessageDoubleEncoded = ContentUtility.encryptMessage(context, message, instancePublicKey);
        sendMessage(context, webView, instanceAlias, encryptedMessageDoubleEncoded, false);
    }

    static void requestLocalStream(Context context, WebView webView, boolean audio, boolean video) {
        Log.d("WebAppInterface", "requestLocalStream - requestAudio = " + audio + " / requestVideo = " + video);
        String script = "requestLocalStream(" + audio + ", " + video + ");";
        evaluateScript(context, webView, script, null);
    }

    /**
     * Wraps message in a double-quoted JavaScript literal without escapeJs; the callers shown pass
     * URL-encoded parameter strings. A null alias becomes an empty target.
     */
    static void sendData(Context context, WebView webView, String instanceAlias, String message) {
        String script =
                "sendData(" +
                        "\"" + (instanceAlias == null ? "" : instanceAlias) + "\", " +
                        "\"" + message + "\");";
        evaluateScript(context, webView, script, null);
    }

    /**
     * Sends one file to all trusted instances. targetPeers is replaced by every trusted row,
     * connected or not, and the send starts only if at least one of them is in the connection
     * cache.
     */
    static void sendFileToAllFriends(Context context, WebView webView) {
        Log.d("WebAppInterface", "sendFileToAllFriends");
        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);

        targetPeers = connectionDatabase.query(
                "instance_name, instance_public_key",
                "instance",
                "instance_trusted = 1",
                "instance_name, instance_public_key",
                "instance_name");

        // A null query result is treated as no friends on record.
        if (targetPeers != null) { // there are friends on record
            int nFriendsConnected = 0;
            for (ArrayList instance : (ArrayList<ArrayList>) targetPeers) {
                String instanceName = (String) instance.get(0);
                if (isPeerConnected(instanceName)) {
                    nFriendsConnected++;
                }
            }
            if (nFriendsConnected > 0) {
                // The trusted selection is loaded and pushed to the page, and the chat is cleared,
                // before sendFile is called with null recipient arguments.
                ConnectionUtility.loadTrustedTargets();
                setTargets(context, webView);
                clearChatMessages(context, webView);
                MainActivity.showWebRtc(false);
                ContentUtility.sendFile(context, null, null);
            }
            else {
                Utility.showSimpleSnackbar(context, webView, context.getString(R.string.message_no_friends_connected), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorError);
            }
        }
        else {
            Utility.showSimpleSnackbar(context, webView, context.getString(R.string.message_no_friends), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorPrimary);
        }
    }

    /**
     * Unlike sendData, the message goes through escapeJs; isSecret is inserted as a bare boolean.
     */
    static void sendMessage(Context context, WebView webView, String instanceAlias, String message, boolean isSecret) {
        Log.d("WebAppInterface", "sendMessage - to = " + instanceAlias + " / message = " + message + " / isSecret = " + isSecret);
        String script =
                "sendMessage(" +
                        "\"" + (instanceAlias == null ? "" : instanceAlias) + "\", " +
                        "\"" + escapeJs(message) + "\", " +
                        isSecret +
                        ");";
        evaluateScript(context, webView, script, null);
    }

    /**
     * Encrypts the text separately for each connected trusted instance with that instance's key
     * and sends each copy with an empty target. Offline friends get neither a copy nor a row.
     */
    static void sendMessageToAllFriends(Context context, WebView webView, String text, boolean isSecret) {
        Log.d("WebAppInterface", "sendMessageToAllFriends - message = " + text);
        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);

        // get reference to MainActivity.InstanceFragment
        MainActivity.InstanceFragment frag = (MainActivity.InstanceFragment) MainActivity.getFragment(context, 0);
        String networkStatus = frag.networkStatusView.getText().toString();
        String status = frag.statusView.getText().toString();

        ArrayList friends = connectionDatabase.query(
                "instance_name, instance_public_key",
                "instance",
                "instance_trusted = 1",
                "instance_name, instance_public_key",
                "instance_name");
        if (friends != null) { // there are friends on record
            int nFriendsConnected = 0;
            for (ArrayList friend : (ArrayList<ArrayList>) friends) {
                String instanceName = (String) friend.get(0);
                if (isPeerConnected(instanceName)) {
                    String friendPublicKey = (String) friend.get(1);
                    String encryptedMessage = ContentUtility.encryptMessage(context, text, friendPublicKey);
                    // One sent row is written per recipient; displayChatHistory later collapses
                    // consecutive identical sent rows.
                    connectionDatabase.insertConnection(String.valueOf(System.currentTimeMillis()), instanceName, "", "sent to", "Message", text, text, "", "", networkStatus, status);
                    sendMessage(context, webView, null, encryptedMessage, isSecret);
                    nFriendsConnected++;
                }
            }
            if (nFriendsConnected == 0) {
                Utility.showSimpleSnackbar(context, webView, context.getString(R.string.message_no_friends_connected), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorError);
            }
        }
        else {
            Utility.showSimpleSnackbar(context, webView, context.getString(R.string.message_no_friends), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorPrimary);
        }
    }

    /**
     * Joins the selection as alias-hash-name entries separated by commas. Two friends give
     * "a1-h1-n1,a2-h2-n2".
     */
    static void setTargets(Context context, WebView webView) {
        Log.d("WebAppInterface", "setTargets");
        StringBuilder builder = new StringBuilder();
        for (Friend f : (ArrayList<Friend>) ConnectionUtility.selection) {
            builder.append(f.alias).append("-").append(f.instanceHash).append("-").append(f.instanceName).append(",");
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        String script = "setTargets(" + "\"" + builder.toString() + "\");";
        evaluateScript(context, webView, script, null);
    }

    /**
     * An empty description with all-zero numbers resets the meter, which is how completion and
     * cancelation clear it. description is inserted without escaping.
     */
    static void updateProgressMeter(Context context, WebView webView, String description, int total, int sent, int segmentSize, long duration) {
        String script = "updateProgressMeter(" + "\"" + description + "\", " + total + ", " + sent + ", " + segmentSize + ", " + duration + ");";
        evaluateScript(context, webView, script, null);
    }

    /** close WebRTC view */
    @JavascriptInterface
    public void closeCall(String message, String buttonLabel, int delay) {
        Log.d("WebAppInterface", "closeCall - message = " + message);
        // Broadcasts a local intent to hide the WebRTC view, then either shows the message or
        // clears my-video at once.
        Intent intent = new Intent("app.cymevio.one.HIDE_WEBRTC");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        if (!message.equals("")) {
            Utility.showSnackbar(context, webView, message, delay > 0 ? delay : Snackbar.LENGTH_INDEFINITE, Color.WHITE, Color.WHITE, R.color.colorPrimary,
                    new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            // The stream is cleared on timeout or an explicit dismiss. Tapping the
                            // action button dismisses with the action event instead, which leaves
                            // my-video assigned.
                            if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT || event == Snackbar.Callback.DISMISS_EVENT_MANUAL) {
                                // clear stream element
                                deassignStream(context, webView, "my-video");
                            }
                        }
                    }, buttonLabel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
        }
        else {
            deassignStream(context, webView, "my-video");
        }
    }

    // delay is ignored
    /** close chat view */
    @JavascriptInterface
    public void closeChat(String message, int delay) {
        // Only hides the WebRTC view; the message is logged, not shown.
        Log.d("WebAppInterface", "closeChat - message = " + message);
        Intent intent = new Intent("app.cymevio.one.HIDE_WEBRTC");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** show call confirmation button */
    @JavascriptInterface
    public void confirmCall(String instanceName, String buttonLabel, int delay) {
        Log.d("WebAppInterface", "confirmCall - from = " + instanceName);
        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);
        // The incoming id is cut to the 64-character instance name after its first hyphen. A
        // caller is announced only when that name has a stored alias; unknown callers get no
        // prompt.
        String s = instanceName.substring(instanceName.indexOf("-") + 1);
        instanceName = s.substring(0, 64);
        String instanceAlias = connectionDatabase.selectValue("instance_alias", "instance", "instance_name = '" + escapeSql(instanceName) + "'");
        if (instanceAlias != null && !instanceAlias.equals("")) {
            String message = context.getString(R.string.message_confirm_call, instanceAlias);
            // The system notification expires after 15000 ms. The snackbar lasts delay ms, or
            // stays until dismissed when delay is 0 or less.
            showNotification(message, 15000);
            Utility.showSnackbar(context, webView, message, delay > 0 ? delay : Snackbar.LENGTH_INDEFINITE, Color.WHITE, Color.WHITE, R.color.colorPrimary,
                    new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT || event == Snackbar.Callback.DISMISS_EVENT_MANUAL) {
                                // clear stream element
                                deassignStream(context, webView, "my-video");
                            }
                        }
                    },
                    buttonLabel,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Accepting answers the call in the page and shows the WebRTC view.
                            acceptCall(context, webView);
                            MainActivity.showWebRtc(false);
                        }
                    });
        }
    }

    @JavascriptInterface
    public void dismissKeyboard() {
        // hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the WebView's window token, so the soft keyboard is hidden for that window.
        inputMethodManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    @JavascriptInterface
    public void displayMessage(String title, String message) {
        // Shows title and text in a modal dialog whose single Done button cancels it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);

        // get reference to inflater
        LayoutInflater inflater = LayoutInflater.from(context);
        View messageView = inflater.inflate(R.layout.dialog_message_javascript, null);

        // set message
        TextView messageTextView = messageView.findViewById(R.id.message);
        messageTextView.setText(message);

        alertDialogBuilder.setView(messageView);

        alertDialogBuilder.setPositiveButton("Done",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @JavascriptInterface
    public void getInstanceData(String callback) {
        Log.d("WebAppInterface", "getInstanceData");
        // The instance name is the hex form of a hash of MainActivity.instanceId.
        String instanceName = Utility.bytesToHex(Crypto.generateHash(MainActivity.instanceId));
        Log.d("WebAppInterface", "getInstanceData - instanceName = " + instanceName);
        String myPublicKey = ConnectionUtility.getPublicKey(context);
        Log.d("WebAppInterface", "getInstanceData - myPublicKey = " + myPublicKey);
        // Name and public key are sent concatenated with no separator; other methods split such
        // strings at character 64.
        evaluateScript(context, webView, callback + "(" + "\"" + instanceName + myPublicKey + "\"" + ");", null);
    }

    @JavascriptInterface
    public void getResponse(String title, String message, boolean secret, String callback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);

        // get reference to inflater
        LayoutInflater inflater = LayoutInflater.from(context);
        View promptView = inflater.inflate(R.layout.dialog_prompt_javascript, null);

        // set message
        TextView promptTextView = promptView.findViewById(R.id.prompt);
        promptTextView.setText(message);

        // set prompt and inputType
        final EditText input = promptView.findViewById(R.id.response);

        // create default type
        int inputType;

        // set input type appropriately (hidden vs. visible password)
        if (secret) {
            // Both variants disable suggestions; secret hides the typed characters, otherwise they
            // are shown in clear.
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        else {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }

        input.setInputType(inputType);

        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The typed text is escaped before it reaches the page's callback; the callback
                // name itself is inserted as given.
                evaluateScript(context, webView, callback + "(" + "\"" + escapeJs(input.getText().toString()) + "\"" + ");", null);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @JavascriptInterface
    public void getServerHost(String callback) {
        Log.d("WebAppInterface", "getServerHost");
        String url;
        // While the local HttpService runs, the page gets MainActivity.serverAddress; otherwise it
        // gets MainActivity.remoteServerName.
        if (Utility.isServiceRunning(context, HttpService.class)) {
            url = MainActivity.serverAddress;
        }
        else {
            url = MainActivity.remoteServerName;
        }
        evaluateScript(context, webView, callback + "(" + "\"" + url + "\"" + ");", null);
    }

    @JavascriptInterface
    public void getUnverifiedInstance(String callback) {
        Log.d("WebAppInterface", "getUnverifiedInstance");
        String instanceHash = "";
        // An empty string is returned when no unverified instance is pending.
        if (ConnectionSyncer.unverifiedInstance != null) {
             instanceHash = ConnectionSyncer.unverifiedInstance.instanceHash;
        }
        evaluateScript(context, webView, callback + "(" + "\"" + instanceHash + "\"" + ");", null);
    }

    @JavascriptInterface
    public void getUserHash(String callback) {
        Log.d("WebAppInterface", "getUserHash");

        // The benchmark runs on the first request, on the calling bridge thread; 0 means not yet
        // measured.
        if (MainActivity.performanceScore == 0) {
            MainActivity.performanceScore = measurePerformance(context);
        }

        // The score is appended directly after credentialsText. setConnectedPeers reads a peer's
        // score from position 64 up to the first hyphen of its id.
        evaluateScript(context, webView, callback + "(" + "\"" + MainActivity.credentialsText + MainActivity.performanceScore  + "\"" + ");", null);
    }

    @JavascriptInterface
    public void getUsername(String callback) {
        Log.d("WebAppInterface", "getUsername");
        // A fresh random 16-character name on every call.
        String username = Crypto.generateRandomString(context.getString(R.string.pref_username_allowed_characters), 16);
        evaluateScript(context, webView, callback + "(" + "\"" + username + "\"" + ");", null);
    }

    @JavascriptInterface
    public void handleData(String instanceName, String username, String sendersSecretMessage) {
        // Processes one payload from a peer. instanceName is a peer id whose part after the first
        // hyphen is a 64-character name followed by the sender's key. sendersSecretMessage is a
        // query string whose a-numbered fields are decrypted in stages, and any failure ends
        // processing.
        Log.d("WebAppInterface", "handleData - fromUsername = " + username);
        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);

        // get reference to MainActivity.InstanceFragment
        MainActivity.InstanceFragment frag = (MainActivity.InstanceFragment) MainActivity.getFragment(context, 0);
        String networkStatus = frag.networkStatusView.getText().toString();
        String status = frag.statusView.getText().toString();

        String friendInstanceNameAndFriendInstancePublicKey = instanceName;
        String s = instanceName.substring(instanceName.indexOf("-") + 1);
        String friendInstancePublicKey = s.substring(64);
        String friendInstanceName = s.substring(0, 64);

        // check public key length
        if (friendInstancePublicKey.length() != 588) {
            // Keys that are not exactly 588 characters long are rejected before anything is
            // decrypted.
            Log.e("WebAppInterface", "handleData - invalid public key (length = " + friendInstancePublicKey.length() + ")");
            return;
        }

        // process secret message
        Map<String, String> queryStringMap = Utility.parseQueryString(sendersSecretMessage, StandardCharsets.UTF_8);
        // A query string that cannot be parsed ends processing.
        if (queryStringMap == null) {
            return;
        }

        // The a-keys are the wire names of the fields; SendFileSegmentTask writes a5, a7, a8,
        // a8888 and a10. Any key may be absent, giving null.
        String encryptedSenderInstanceName = queryStringMap.get("a1");
        String encryptedBirthDate = queryStringMap.get("a2");
        String encryptedTimestamp = queryStringMap.get("a000");
        String encryptedTimeCode = queryStringMap.get("a001");
        String encryptedMessageKey = queryStringMap.get("a00");
        String encryptedMessageIv = queryStringMap.get("a96");
        String encryptedFileType = queryStringMap.get("a97");
        String encryptedFileMode = queryStringMap.get("a98");
        String encryptedEncryptedRelayKey = queryStringMap.get("a0000");
        String encryptedData = queryStringMap.get("a1111");
        String secretKeyEncryptedWithPublicKey = queryStringMap.get("a5");
        String messageEncrypted = queryStringMap.get("a6");
        String encryptedFileName = queryStringMap.get("a7");
        String segmentContents = queryStringMap.get("a8");
        String encryptedTransferMode = queryStringMap.get("a8888");
        String encryptedPageRequest = queryStringMap.get("a9");
        String encryptedSegmentNumber = queryStringMap.get("a10");

        // decrypt the outer secret with our private key, falling back to the relay key
        String instancePrivateKey = ConnectionUtility.getPrivateKey(context);
        // Without the instance's own key nothing can be read.
        if (instancePrivateKey == null) {
            return;
        }
        String secretMessageKey = null;
        // The outer key a00 unlocks the header fields a1, a2, a000, a001 and a0000. When the
        // instance key fails, the relay key is tried. From then on instancePrivateKey holds the
        // relay key, which also decrypts a5 below.
        if (encryptedMessageKey != null) {
            secretMessageKey = Crypto.decryptPrivate(encryptedMessageKey, instancePrivateKey);
        }
        if (secretMessageKey == null) {
            Log.e("WebAppInterface", "handleData - unable to decrypt secret; trying relay key");
            instancePrivateKey = ConnectionUtility.getRelayPrivateKey(context);
            secretMessageKey = Crypto.decryptPrivate(encryptedMessageKey, instancePrivateKey);
            if (secretMessageKey == null) { // unable to decrypt with both private and relay keys
                Log.e("WebAppInterface", "handleData - unable to decrypt secret");
                // Only chat payloads carrying a6 that no key opens are kept in store_forward, once
                // per distinct payload; other payloads that cannot be opened are dropped.
                if (messageEncrypted != null) {
                    if (connectionDatabase.countRows(
                            "store_forward_id", "store_forward",
                            "store_forward_data = '" + escapeSql(sendersSecretMessage) + "'") == 0) { // record does not exist in store_forward table
                        connectionDatabase.insertStoreForward("", "", sendersSecretMessage, "", "", "");
                    }
                }
                return;
            }
        }
        Log.e("WebAppInterface", "handleData - outerSecret decrypted");

        String senderUsername = username;
        String senderInstanceName = friendInstanceName;
        // a1 marks a relayed payload. The real sender comes from it rather than from the
        // connection, and it must be a known instance with an alias.
        if (encryptedSenderInstanceName != null) { // relayed message
            // decrypt sender instance String
            senderInstanceName = Crypto.decryptMessage(encryptedSenderInstanceName, secretMessageKey);
            if (senderInstanceName == null) {
                Log.e("WebAppInterface", "handleData - unable to decrypt sender");
                return;
            }
            Log.e("WebAppInterface", "handleData - sender = " + senderInstanceName);
            senderUsername = connectionDatabase.selectValue("instance_alias", "instance", "instance_name = '" + escapeSql(senderInstanceName) + "'");
            if (senderUsername == null) {
                Log.e("WebAppInterface", "handleData - unknown sender");
                return;
            }
            Log.d("WebAppInterface", "handleData - senderUsername = " + senderUsername);
        }

        // decrypt birth date String
        if (encryptedBirthDate != null) {
            // The birth date is written to the sender's instance record, keyed by alias.
            String birthDate = Crypto.decryptMessage(encryptedBirthDate, secretMessageKey);
            if (birthDate == null) {
                Log.e("WebAppInterface", "handleData - unable to decrypt birthDate");
                return;
            }
            connectionDatabase.updateInstanceBirthDate(senderUsername, birthDate);
            Log.d("WebAppInterface", "handleData - birthDate = " + birthDate);
        }

        // decrypt timestamp String
        String timestamp = null;
        String matchingTimeCode = null;
        // The decrypted timestamp is used as the connection date below, and it also yields the
        // time code that a001 must match.
        if (encryptedTimestamp != null) {
            timestamp = Crypto.decryptMessage(encryptedTimestamp, secretMessageKey);
            if (timestamp == null) {
                Log.e("WebAppInterface", "handleData - unable to decrypt timestamp");
                return;
            }
            Log.d("WebAppInterface", "handleData - timestamp = " + timestamp);
            matchingTimeCode = ConnectionUtility.getTimeCode(Long.valueOf(timestamp));
            Log.d("WebAppInterface", "handleData - timestamp = " + timestamp + " / matchingTimeCode = " + matchingTimeCode);
        }

        // decrypt timeCode String and compare to the time code of the timestamp for authentication
        String timeCode = null;
        if (encryptedTimeCode != null) {
            timeCode = Crypto.decryptMessage(encryptedTimeCode, secretMessageKey);
            if (timeCode == null) {
                Log.e("WebAppInterface", "handleData - unable to decrypt timeCode");
                return;
            }
            Log.d("WebAppInterface", "handleData - timeCode = " + timeCode);
            // A time code with no timestamp fails here because matchingTimeCode stays null; a
            // timestamp on its own is accepted.
            if (!timeCode.equals(matchingTimeCode)) { // decoded timeCode must match the time code of the timestamp
                Log.e("WebAppInterface", "handleData - timeCode does not match timestamp");
                return;
            }
        }

        // process encrypted relay key
        if (encryptedEncryptedRelayKey != null) {
            // A relay-key payload only updates the sender's stored key and then ends processing,
            // even when other fields are present.
            String encryptedRelayKey = Crypto.decryptMessage(encryptedEncryptedRelayKey, secretMessageKey);
            if (encryptedRelayKey == null) {
                Log.e("WebAppInterface", "handleData - unable to decrypt relayKey");
            }
            else {
                connectionDatabase.updateInstanceKey(senderUsername, encryptedRelayKey);
            }
            Log.d("WebAppInterface", "handleData - relayKey processed");
            return;
        }

        // Content needs a5 plus at least one of a6, a7, a9 or a1111; without them the payload ends
        // after its header fields.
        if ((messageEncrypted != null || encryptedFileName != null || encryptedPageRequest != null || encryptedData != null) && (secretKeyEncryptedWithPublicKey != null)) {
            // decrypt main secret with instance private key
            String mainSecret = Crypto.decryptPrivate(secretKeyEncryptedWithPublicKey, instancePrivateKey);
            if (mainSecret == null) {
                Log.e("WebAppInterface", "handleData - unable to decrypt secret with private key");
                return;
            }
            Log.d("WebAppInterface", "handleData - secret decrypted");
            // Page requests are only checked for decryptability; nothing more is done with them
            // here.
            if (encryptedPageRequest != null) {
                // decrypt page requested
                String page = Crypto.decryptMessage(encryptedPageRequest, mainSecret);
                if (page == null) {
                    Log.e("WebAppInterface", "handleData - unable to decrypt page requested");
                    return;
                }
            }
            if (messageEncrypted != null) {
                // decrypt message
                String message = Crypto.decryptMessage(messageEncrypted, mainSecret);
                if (message == null) {
                    Log.e("WebAppInterface", "handleData - unable to decrypt message");
                    return;
                }
                // A message whose sender and exact text already exist is neither stored nor shown
                // again. Single quotes are doubled for the literal.
                if (connectionDatabase.countRows(
                        "connection_id", "connection",
                        "connection_partner = '" + escapeSql(senderInstanceName) + "'" +
                                " AND connection_contents = '" + message.replaceAll("'", "''") + "'" +
                                " AND connection_object_type = 'Message'") == 0) { // record does not exist in connections table
                    connectionDatabase.insertConnection(timestamp, senderInstanceName, "", "received from", "Message", message, message, "", "", networkStatus, status);
                    String script = "displayMessage(" + "\"" + escapeJs(senderUsername) + "\", \"" + escapeJs(message) + "\", " + false + ", " + null + ");";
                    evaluateScript(context, webView, script, null);
                    MainActivity.displayNotification(context, MainActivity.MESSAGE_NOTIFICATION_ID, context.getString(R.string.message_notification_message), "", MainActivity.MESSAGE_NOTIFICATION_TIMEOUT, NotificationCompat.DEFAULT_VIBRATE, null);
                    // An extra snackbar appears when the chat WebView is not visible.
                    if (webView.getVisibility() != View.VISIBLE) {
                        Utility.showSimpleSnackbar(context, webView, context.getString(R.string.message_outside_chat, senderUsername, message), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorPrimary);
                    }
                }
                // The received payload is sent back unchanged with isSecret true, also for
                // duplicates. handleSecretMessage deletes a store_forward row whose data equals an
                // incoming payload.
                sendMessage(context, webView, null, sendersSecretMessage, true);
                Log.d("WebAppInterface", "handleData - message = " + message);
            }
            if (encryptedFileName != null) {
                String filename = Crypto.decryptMessage(encryptedFileName, mainSecret);
                if (filename == null) {
                    Log.e("WebAppInterface", "handleData - unable to decrypt filename");
                    return;
                }
                // Only the last path component of the sent name is kept, and empty, "." and ".."
                // are rejected.
                filename = new File(filename).getName();
                if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
                    Log.e("WebAppInterface", "handleData - invalid filename");
                    return;
                }
                String segmentNumber = null;
                if (encryptedSegmentNumber != null) {
                    segmentNumber = Crypto.decryptMessage(encryptedSegmentNumber, mainSecret);
                    if (segmentNumber == null) {
                        Log.e("WebAppInterface", "handleData - unable to decrypt file segment");
                        return;
                    }
                }
                String transferMode = null;
                if (encryptedTransferMode != null) {
                    transferMode = Crypto.decryptMessage(encryptedTransferMode, mainSecret);
                    if (transferMode == null) {
                        Log.e("WebAppInterface", "handleData - unable to decrypt file transfer mode");
                        return;
                    }
                }
                // Every segment is stored as a File connection row with its contents, key and
                // number, whether or not it is counted. The row uses the connection's instance
                // name even for relayed payloads.
                if (segmentContents != null && segmentNumber != null) {
                    connectionDatabase.insertConnection(timestamp, friendInstanceName, "", "received from", "File", filename, segmentContents, mainSecret, segmentNumber, networkStatus, status);
                    // The total is recovered from the number SendFileSegmentTask built; with a
                    // stride of 1000, 7003 gives 7.
                    expectedSegments = Integer.parseInt(segmentNumber) / ContentUtility.segmentStride;

                    if (receiveEnabled) {
                        // The first segment seen starts tracking that file and sender. A
                        // one-segment file completes immediately, since 1 equals the expected
                        // count.
                        if (!fileTransferInProgress) {
                            Log.d("WebAppInterface", "handleData - fileName = " + filename + " / nSegmentsExpected = " + expectedSegments + " / fileSegment = " + segmentNumber);
                            fileTransferInProgress = true;
                            lastSegmentTime = System.currentTimeMillis() / 1000;
                            currentFileName = filename;
                            currentSenderName = friendInstanceName;
                            currentTransferMode = transferMode;
                            receivedSegments = 1;
                        }
                        else if (filename.equals(currentFileName) && friendInstanceName.equals(currentSenderName)) {
                            // Only segments matching the tracked name and sender are counted.
                            receivedSegments++;
                            long currentTime = System.currentTimeMillis() / 1000;
                        }
                        // On reaching the total, the tracker resets before assembly, so a failed
                        // assembly does not hold up the next file.
                        if (receivedSegments == expectedSegments) {
                            fileTransferInProgress = false;
                            cancelTimer();
                            // assembleFile is told whether the tracked mode equals the secure
                            // label. On success, a "Received" confirmation is encrypted for the
                            // sender, recorded, sent and shown.
                            if (ContentUtility.assembleFile(context, filename, friendInstanceName, senderUsername, context.getString(R.string.file_transfer_mode_secure).equals(currentTransferMode))) {
                                String confirmation = "Received " + filename;
                                String confirmationDoubleEncoded = ContentUtility.encryptMessage(context, confirmation, friendInstancePublicKey);
                                connectionDatabase.insertConnection(timestamp, friendInstanceName, "", "sent to", "Message", confirmation, confirmation, "", "", networkStatus, status);
                                sendMessage(context, webView, friendInstanceNameAndFriendInstancePublicKey, confirmationDoubleEncoded, false);
                                String script = "displayMessage(" + "\"" + "" + "\", \"" + escapeJs(confirmation) + "\", " + false + ", " + null + ");";
                                evaluateScript(context, webView, script, null);
                            }
                            currentTransferMode = null;
                            updateProgressMeter(context, webView, "", 0, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public void handleSecretMessage(String from, String username, String message) {
        Log.d("WebAppInterface", "handleSecretMessage - fromUsername = " + username);
        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);
        // check whether a matching message is stored for forwarding
        String oldID = connectionDatabase.selectValue("store_forward_id", "store_forward", "store_forward_data = '" + escapeSql(message) + "'");
        // A payload identical to a stored store_forward row deletes that row and is not processed
        // further; any other payload goes to handleData.
        if (oldID != null && !oldID.equals("")) { // matching stored message found
            // delete message from store_forward table
            connectionDatabase.deleteStoreForward(oldID);
            Log.d("WebAppInterface", "handleSecretMessage - matching stored message deleted");
        }
        else {
            handleData(from, username, message);
        }
    }

    @JavascriptInterface
    public void launchCamera(String forInstance, String toUsername) {
        Log.d("WebAppInterface", "launchCamera");
        ContentUtility.sendImage(context, forInstance, toUsername);
    }

    @JavascriptInterface
    public void prepareMessage(String instanceName, String recipientUsername, String message) {
        Log.d("WebAppInterface", "prepareMessage - toUsername = " + recipientUsername + " / text = " + message);
        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);

        // get reference to MainActivity.InstanceFragment
        MainActivity.InstanceFragment frag = (MainActivity.InstanceFragment) MainActivity.getFragment(context, 0);
        String networkStatus = frag.networkStatusView.getText().toString();
        String status = frag.statusView.getText().toString();

        String recipientInstanceName = null;
        String instancePublicKey = null;
        // A non-empty peer id means the recipient is connected, so the message is recorded and
        // sent. An empty id looks up name and key by alias and only stores the encrypted text for
        // forwarding.
        if (!instanceName.equals("")) {
            String s = instanceName.substring(instanceName.indexOf("-") + 1);
            instancePublicKey = s.substring(64);
            Log.d("WebAppInterface", "prepareMessage - publicKey = " + instancePublicKey);
            recipientInstanceName = s.substring(0, 64);
        }
        else {
            recipientInstanceName = connectionDatabase.selectValue("instance_name", "instance", "instance_alias = '" + escapeSql(recipientUsername) + "'");
            instancePublicKey = connectionDatabase.selectValue("instance_public_key", "instance", "instance_alias = '" + escapeSql(recipientUsername) + "'");
        }
        Log.d("WebAppInterface", "prepareMessage - instanceName = " + recipientInstanceName);

        String encryptedMessageDoubleEncoded = ContentUtility.encryptMessage(context, message, instancePublicKey);

        if (!instanceName.equals("")) {
            connectionDatabase.insertConnection(String.valueOf(System.currentTimeMillis()), recipientInstanceName, "", "sent to", "Message", message, message, "", "", networkStatus, status);
            sendMessage(context, webView, instanceName, encryptedMessageDoubleEncoded, false);
        }
        else {
            Log.d("WebAppInterface", "prepareMessage - recipient not connected; store message");
            connectionDatabase.insertStoreForward(recipientInstanceName, message, encryptedMessageDoubleEncoded, "", "", "");
        }
    }

    /** send file */
    @JavascriptInterface
    public void sendFile(String instanceNameAndInstancePublicKey, String toUsername) {
        Log.d("WebAppInterface", "sendFile");
        ContentUtility.sendFile(context, instanceNameAndInstancePublicKey, toUsername);
    }

    /** send relay key to connected trusted instances, or to the given one */
    @JavascriptInterface
    public void sendRelayKeyToFriends(String instanceNameAndInstancePublicKey) {
        Log.d("WebAppInterface", "sendRelayKeyToFriends - to = " + instanceNameAndInstancePublicKey);
        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);
        String nameAndKey = null;
        String instanceDescriptor = "";

        // Nothing is sent when no peer is connected.
        if (ConnectionUtility.connectionCache == null || ConnectionUtility.connectionCache.size() == 0) {
            return;
        }
        // An empty argument targets every trusted instance. Otherwise only the trusted one named
        // in the peer id is targeted; its name starts after the first hyphen.
        if (instanceNameAndInstancePublicKey.equals("")) { // send relay key to trusted instances
            instanceDescriptor = "instance_trusted = 1";
        }
        else { // send relay key to trusted instance with supplied instanceNameAndPublicKey
            nameAndKey = instanceNameAndInstancePublicKey.substring(instanceNameAndInstancePublicKey.indexOf("-") + 1);
            String instanceName = nameAndKey.substring(0, 64);
            instanceDescriptor = "instance_trusted = 1 AND instance_name = '" + escapeSql(instanceName) + "'";
        }

        ArrayList peers = connectionDatabase.query("instance_name", "instance", instanceDescriptor, "instance_name", "instance_name");
        if (peers != null) {
            for (ArrayList instance : (ArrayList<ArrayList>) peers) {
                String instanceName = (String) instance.get(0);
                // Trusted rows whose instance is not in the connection cache are skipped.
                PeerInstance peerInstance = findPeer(instanceName);
                if (peerInstance != null) {
                    Log.d("WebAppInterface", "sendRelayKeyToFriends - peerInstanceName = " + peerInstance.instanceName);
                    // Parameters are built with the flag true, where SendFileClickListener passes
                    // false, using the cached peer's own key, and are sent to the cached peer id.
                    String message = ConnectionUtility.makeConnectionParameters(context, peerInstance.publicKey, true);
                    sendMessage(context, webView, peerInstance.peerId, message, false);
                }
            }
        }
    }

    @JavascriptInterface
    public void setConnectedPeers(String[] connectedPeers) {
        Log.d("WebAppInterface", "setConnectedPeers - peerList.length = " + connectedPeers.length);
        // Rebuilds the cache from scratch, so peers missing from the new list count as
        // disconnected everywhere.
        ConnectionUtility.connectionCache.clear();

        for (String instance : connectedPeers) {
            Log.e("WebAppInterface", "setConnectedPeers - peerId = " + instance);
            int peerPerformanceScore = 0;
            int hyphenIndex = instance.indexOf("-");
            // Each id is read as 64 characters, then score digits up to the first hyphen, then a
            // 64-character name and the key. "<64 chars>350-<name><key>" yields a score of 350,
            // and a score that does not parse stays 0.
            String peerPerformanceScoreString = instance.substring(64, hyphenIndex);
            try {
                peerPerformanceScore = Integer.parseInt(peerPerformanceScoreString);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            Log.e("WebAppInterface", "peerPerformanceScore = " + peerPerformanceScore);
            String nameAndKey = instance.substring(hyphenIndex + 1);
            String instanceName = nameAndKey.substring(0, 64);
            String instancePublicKey = nameAndKey.substring(64);
            // The full id is kept as peerId, which getPeerAlias and sendRelayKeyToFriends use as
            // the send target.
            PeerInstance peerInstance = new PeerInstance(instance, peerPerformanceScore, instanceName, instancePublicKey);
            ConnectionUtility.connectionCache.add(peerInstance);
        }

        // Broadcast so that the instance list reloads.
        Intent intent = new Intent("app.cymevio.one.RELOAD_INSTANCES");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @JavascriptInterface
    public void showNotification(String message, int timeout) {
        Log.d("WebAppInterface", "showNotification - message = " + message);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Android requires a mutability flag on PendingIntents on recent versions.
        // FLAG_UPDATE_CURRENT reuses request code 0 for every notification.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "1")
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setTicker(context.getString(R.string.app_notification_ticker, context.getString(R.string.app_name)))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.app_notification_content_title, context.getString(R.string.app_name)))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);
        // A timeout of 0 or less leaves the notification until it is tapped or cleared.
        if (timeout > 0) {
            notificationBuilder.setTimeoutAfter(timeout);
        }
        Notification notification = notificationBuilder.build();
        notificationId++;
        notificationManager.notify(notificationId, notification);
    }

    @JavascriptInterface
    public void showPopup(String message, String buttonLabel, int color, int delay) {
        int backgroundColor = 0;
        // Codes 0, 1 and -1 pick primary, success and error; any other code leaves 0 as the
        // background resource.
        switch(color) {
            case 0:
                backgroundColor = R.color.colorPrimary;
                break;
            case 1:
                backgroundColor = R.color.colorSuccess;
                break;
            case -1:
                backgroundColor = R.color.colorError;
                break;
        }
        // A delay of 0 or less keeps the popup until dismissed; the button only dismisses it.
        Utility.showSnackbar(context, webView, message, delay > 0 ? delay : Snackbar.LENGTH_INDEFINITE, Color.WHITE, Color.WHITE, backgroundColor, null, buttonLabel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        Log.d("WebAppInterface", "showPopup - message = " + message);
    }

    @JavascriptInterface
    public void showToast(String message, boolean longDuration) {
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        Log.d("WebAppInterface", "showToast - message = " + message);
    }

    @JavascriptInterface
    public void stopFileTransfer() {
        Log.d("WebAppInterface", "stopFileTransfer");
        // Clearing the flag makes each queued SendFileSegmentTask clear the meter instead of
        // sending.
        if (fileTransferActive) {
            fileTransferActive = false;
        }
        // During a receive, counting is switched off and stays off until setFlags is called with
        // receive true.
        if (fileTransferInProgress) {
            setFlags(context, webView, true, false);
        }
        Utility.showSimpleSnackbar(context, webView, context.getString(R.string.message_file_transfer_canceled), Snackbar.LENGTH_LONG, Color.WHITE, R.color.colorPrimary);
    }

    @JavascriptInterface
    public void verifyInstance(String instanceHash, String instanceNameAndInstancePublicKey) {
        Log.d("WebAppInterface", "verifyInstance - instanceHash = " + instanceHash);
        Log.d("WebAppInterface", "instanceData = " + instanceNameAndInstancePublicKey);
        ConnectionDatabase connectionDatabase = ConnectionDatabase.getInstance(context);
        // The pending hash selects the stored instance being verified. The second argument here is
        // name plus key with no prefix, split at character 64.
        String alias = connectionDatabase.selectValue("instance_alias", "instance", "instance_hash = '" + escapeSql(instanceHash) + "'");
        if (alias != null) {
            String instanceName = instanceNameAndInstancePublicKey.substring(0, 64);
            String instancePublicKey = instanceNameAndInstancePublicKey.substring(64);
            Log.d("WebAppInterface", "verifyInstance - instanceName = " + instanceName);
            Log.d("WebAppInterface", "verifyInstance - instanceKey = " + instancePublicKey);
            String sqlSaved = connectionDatabase.updateInstanceName(alias, instanceName);
            // Only a successful name update, reported as "OK", leads to trusting the instance,
            // clearing its problems and hash, and storing its key.
            if (sqlSaved.equals("OK")) {
                connectionDatabase.updateInstanceTrusted(alias, true);
                connectionDatabase.updateInstanceProblems(alias, "");
                connectionDatabase.updateInstanceHash(alias, "");
                connectionDatabase.updateInstancePublicKey(alias, instancePublicKey);
                Intent intent = new Intent("app.cymevio.one.RELOAD_INSTANCES");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            else {
                Log.e("WebAppInterface", "verifyInstance - SQL error = " + sqlSaved);
            }
        }
        else {
            Log.e("WebAppInterface", "verifyInstance - instanceHash not found");
        }
    }

    // escapes a value for use inside a single-quoted SQL literal
    static String escapeSql(String value) {
        // Null passes through; each ' becomes '', so "it's" becomes "it''s".
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    // escapes a value for use inside a double-quoted JavaScript string literal
    static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the ones added for quotes and line breaks are not
        // doubled again; a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
