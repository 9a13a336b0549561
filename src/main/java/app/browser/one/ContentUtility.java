/*
 * Moves files and messages between peers in fixed-size pieces kept in local database tables.
 * disassembleFile cuts an outgoing file into hex pieces in the store-forward segment table, and
 * assembleSegments joins them back. assembleFile collects incoming pieces from the connection
 * table, decodes them, and writes a media file once every piece is present. Each piece number
 * packs the piece count and the piece's one-based index, which is how both sides agree on order
 * and completeness. A single shared CountDownTimer periodically retries the store-forward queue.
 */
package app.browser.one;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

/*
* Utility functions for sending and receiving messages and files
* */

public abstract class ContentUtility {

    /**
     * Bytes per piece when splitting a file; every piece but the last is exactly this long, and
     * the last takes the remainder.
     */
    static int segmentSize = 16384;
    /**
     * Multiplier that packs the piece count into each piece number: number = count × segmentStride
     * + one-based index.
     */
    static int segmentStride = 100000;
    /**
     * The one shared retry timer; startMessageTimer replaces it and cancelMessageTimer clears it.
     */
    private static CountDownTimer messageTimer = null;

    /* Assemble a file */
    static boolean assembleFile(Context appContext, String fileName, String instanceName, String userName, boolean isEncrypted) {

        // Returns true only when this call completes the file and writes it. It returns false when
        // pieces are still missing, when no private key is stored, or when creating or writing the
        // file fails. isEncrypted chooses between AES decryption with each row's own secret and
        // plain hex decoding.
        Log.d("ContentUtility", "assembleFile - fileName = " + fileName
                + " / fromUsername = " + userName);

        ConnectionDatabase instance = ConnectionDatabase.getInstance(appContext);

        // Throws ClassCastException unless appContext is an Activity; this view anchors every
        // snackbar in the method.
        View anchorView = ((Activity) appContext).findViewById(R.id.main_content);

        /* Fetch file segments for assembly, with quotes escaped inside the SQL literals */
        ArrayList<ArrayList<String>> allSegments = instance
                .query(
                        "connection_id, " +
                                "connection_partner, " +
                                "connection_object_type, " +
                                "connection_object, " +
                                "connection_contents, " +
                                "connection_secret, " +
                                "connection_date, " +
                                "connection_segment",
                        "connection",
                        "connection_secret != '' " +
                                "AND connection_object_type = 'File' " +
                                "AND connection_object = '" + String.valueOf(fileName).replace("'", "''") + "' " +
                                "AND connection_partner = '" + String.valueOf(instanceName).replace("'", "''") + "'",
                        null,
                        "connection_object_type, connection_partner, connection_segment");

        Log.d("ContentUtility", "assembleFile - number of segments = " + allSegments.size());

        // With no matching rows the method falls through to the final return false.
        if (allSegments.size() > 0) {

            // The private key is only checked for presence here; the AES step below uses each
            // row's own secret column.
            if (ConnectionUtility.getPrivateKey(appContext) == null) {
                Log.d("ContentUtility", "assembleFile - no private key");

                return false;
            }

            // fileSegments holds decoded bytes by zero-based slot; allSegmentIds keeps the row ids
            // in the order the rows were read, for the cleanup steps.
            ArrayList<byte[]> fileSegments = new ArrayList<>();
            ArrayList<String> allSegmentIds = new ArrayList<>();

            /* Loop through file segments and assemble */
            for (ArrayList<String> segment : allSegments) {
                byte[] decodedSegment;
                // Column indexes follow the order of the select list in the query above.
                String segmentId = segment.get(0);
                String relayId = segment.get(1);
                String segmentType = segment.get(2);
                String fileName2 = segment.get(3);
                String contents = segment.get(4);
                String secret = segment.get(5);
                String date = segment.get(6);
                String sequence = segment.get(7);

                int filePos = Integer.parseInt(sequence);
                // segmentCount is the total piece count carried in each segment number. For sequence
                // 300002 it is 3, and segmentPos below is 1, the zero-based slot.
                int segmentCount = filePos / segmentStride;

                /* Find position of segment in byte array */

                int segmentPos = filePos - segmentStride * segmentCount - 1;

                /* Decrypt file segment if necessary */

                if (isEncrypted) {
                    // decryptBytes returns null when decryption fails; that null piece is only
                    // noticed later, when it is written.
                    decodedSegment = Crypto.decryptBytes(contents, secret);
                }
                else {
                    // Unencrypted pieces arrive as plain hex text.
                    decodedSegment = Utility.hexToBytes(contents);
                }

                // ArrayList.add throws at an index beyond the current size, so rows must arrive in
                // ascending position. The query orders by connection_segment for this. A piece
                // that is still missing leaves a gap, and the file waits for it.
                if (segmentPos > fileSegments.size()) {
                    return false;
                }
                fileSegments.add(segmentPos, decodedSegment);
                allSegmentIds.add(segmentId);

                // Completion test: the list size reaches the count decoded from the piece numbers.
                // For a count of 3, only the third row added triggers the write, and earlier rows
                // just accumulate.
                if (fileSegments.size() == segmentCount) {

                    Log.d("ContentUtility", "assembleFile - fileSegments.size() = " + fileSegments.size());

                    Uri uri = null;

                    /* Get platform-specific URI for writing */

                    uri = Utility.createMediaUri(appContext, fileName);

                    if (uri != null) {
                        try {
                            /* Write data as raw bytes to file URI */

                            OutputStream f = appContext.getContentResolver().openOutputStream(uri, "wa");

                            // Pieces are written in slot order because fileSegments was built
                            // ordered by slot; the stream was opened in "wa" mode, for writing
                            // with append.
                            for (byte[] data : fileSegments) {
                                try {
                                    f.write(data);
                                }
                                catch (IOException exception) {
                                    exception.printStackTrace();
                                    // Rethrowing hands the failure to the outer catch, which
                                    // removes all pieces of the file.
                                    throw exception;
                                }
                            }

                            f.flush();
                            f.close();

                            // The view intent carries the saved URI and its detected MIME type,
                            // and is passed to the status-bar notification below.
                            Intent result = new Intent();
                            result.setAction(Intent.ACTION_VIEW);
                            result.setDataAndType(uri, Utility.getMimeType(appContext, uri));

                            // The name is recorded before the notification call, which receives
                            // the whole notifiedFiles list.
                            MainActivity.notifiedFiles.add(fileName);

                            /* Display notification on status bar */

                            MainActivity.displayNotification(
                                    appContext,
                                    MainActivity.notificationId,
                                    appContext.getString(R.string.message_notification_file),
                                    fileName,
                                    MainActivity.notifiedFiles,
                                    NotificationCompat.DEFAULT_LIGHTS,
                                    result);

                            /* Show notification in snackbar and delete file segments */

                            final String successMessage = appContext
                                    .getString(
                                            R.string.message_file_received,
                                            fileName,
                                            userName);

                            Utility.showSimpleSnackbar(
                                    appContext,
                                    anchorView,
                                    successMessage,
                                    Snackbar.LENGTH_LONG, 0,
                                    R.color.colorSuccess);

                            // Cleanup after a successful write: every row except the last one
                            // added is deleted.
                            for (int i = 0; i < allSegmentIds.size(); i++) {

                                String id = allSegmentIds.get(i);

                                /* Keep the last segment, with its contents cleared */

                                if (i == allSegmentIds.size() - 1) {
                                    instance.clearConnectionContents(id, fileName, "");
                                }
                                else {
                                    instance.deleteConnection(id);
                                }
                            }

                            return true;
                        }
                        catch (Exception exception) {
                            // Any failure after the URI exists ends here. This includes a write
                            // error and a null piece from a failed decryption, since writing null
                            // throws NullPointerException.
                            exception.printStackTrace();

                            /* Delete all file segments */

                            final String failMessage = appContext
                                    .getString(
                                            R.string.message_file_save_failed,
                                            fileName);

                            Utility.showSimpleSnackbar(
                                    appContext,
                                    anchorView,
                                    failMessage,
                                    Snackbar.LENGTH_LONG, 0,
                                    R.color.colorError);

                            // Unlike the success path, no row is kept here.
                            for (int i = 0; i < allSegmentIds.size(); i++) {
                                String id = allSegmentIds.get(i);
                                instance.deleteConnection(id);
                            }

                            return false;
                        }
                    }
                    else {
                        // createMediaUri gave no URI, so nothing is written and every piece row is
                        // deleted.
                        final String failMessage = appContext
                                .getString(R.string.message_file_create_failed,
                                        fileName);

                        Utility.showSimpleSnackbar(
                                appContext,
                                anchorView,
                                failMessage,
                                Snackbar.LENGTH_LONG, 0,
                                R.color.colorError);

                        for (int i = 0; i < allSegmentIds.size(); i++) {
                            String id = allSegmentIds.get(i);
                            instance.deleteConnection(id);
                        }

                        return false;
                    }
                }
            }
        }

        // Reached when there are no rows, or when the loop ends before the count is met because
        // pieces are still missing.
        return false;
    }

    /* Combine file segments */
    static byte[] assembleSegments(Context appContext, String fileId) {

        // Concatenates every stored hex piece for fileId, in store_forward_segment_code order,
        // into one byte array. It returns null when no piece exists for that id.
        Log.d("ContentUtility", "assembleSegments - fileId = " + fileId);

        byte[] fileSegments = null;

        /* Find file segments in local database */

        ConnectionDatabase instance = ConnectionDatabase.getInstance(appContext);
        ArrayList<ArrayList<String>> allSegments = instance
                .query(
                        "store_forward_segment_data",
                        "store_forward_segment",
                        "store_forward_file_id = '" + String.valueOf(fileId).replace("'", "''") + "'",
                        null,
                        "store_forward_segment_code");

        Log.d("ContentUtility", "assembleSegments - number of segments = " + allSegments.size());

        /* Insert all segments into byte array and return byte array */

        if (allSegments.size() > 0) {

            // Starts empty, so the first pass copies just the first piece.
            fileSegments = new byte[0];

            for (ArrayList<String> segment : allSegments) {

                String segmentData = segment.get(0);
                byte[] thisSegment = Utility.hexToBytes(segmentData);
                // Each pass allocates a new array and copies the total so far. For example, pieces
                // of 16384 and 23616 bytes give arrays of 16384 and then 40000 bytes.
                byte[] nextSegments = new byte[fileSegments.length + thisSegment.length];

                System.arraycopy(fileSegments, 0, nextSegments, 0, fileSegments.length);
                System.arraycopy(thisSegment, 0, nextSegments, fileSegments.length, thisSegment.length);

                fileSegments = nextSegments;

            }
        }

        return fileSegments;
    }

    /* Cancel global timer */
    static void cancelMessageTimer() {
        // Does nothing when no timer is running; clearing the field records that none is pending.
        Log.d("ContentUtility", "cancelMessageTimer");

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer = null;
        }
    }

    /* Disassemble a file */
    static boolean disassembleFile(Context appContext, String fileId) {

        // Splits the file at MainActivity.uploadUri into hex segments in the store-forward table
        // under fileId. Returns false only when the bytes cannot be read.
        Log.d("ContentUtility", "disassembleFile - fileId = " + fileId);

        boolean successfullyDisassembled = false;

        ConnectionDatabase instance = ConnectionDatabase.getInstance(appContext);

        // The input comes from MainActivity.uploadUri rather than a parameter, so that field must
        // be set before calling.
        byte[] fileBytes = Utility.readUriBytes(appContext, MainActivity.uploadUri);

        if (fileBytes != null) {

            /* Compress file if necessary */

            byte[] compressedBytes = null;

            // For camera captures the bytes are replaced by a JPEG re-encode at
            // MainActivity.captureQuality. If the re-encode returns null, the original bytes are
            // kept.
            if (MainActivity.captureTaken) {
                compressedBytes = Utility
                        .compressUriToJpeg(
                                appContext,
                                MainActivity.uploadUri,
                                MainActivity.captureQuality);
            }

            if (compressedBytes != null) {
                fileBytes = compressedBytes;
            }

            int segmentStart = 0;
            int segmentEnd = segmentSize;
            // For example, 40000 bytes gives segmentCount 2: pieces 0–16384 and 16384–40000, numbered
            // 200001 and 200002. Anything under 16384 bytes, including an empty file, becomes one
            // piece.
            int segmentCount = fileBytes.length / segmentSize;

            if (segmentCount == 0) {
                segmentCount = 1;
            }

            /* A single segment holds the whole file */

            if (segmentCount == 1) {
                // With one piece the slice spans the whole array, even when it is longer than
                // segmentSize. For example, 20000 bytes gives a count of 1 and a single 20000-byte
                // piece.
                segmentEnd = fileBytes.length;
            }

            /* Iterate through files segments installing in database table */

            for (int i = 1; i <= segmentCount; i++) {

                // assembleFile recovers the count and index from this number only while i stays
                // below segmentStride.
                int segmentNumber = i + segmentStride * segmentCount;

                byte[] segmentBytes = Arrays.copyOfRange(fileBytes, segmentStart, segmentEnd);

                // Pieces are stored as hex text under fileId; assembleSegments reverses this by
                // decoding and concatenating them.
                instance.insertStoreForwardSegment(fileId, String.valueOf(segmentNumber), Utility.bytesToHex(segmentBytes));

                segmentStart = segmentEnd;
                // When the next piece is the last one, its end moves to the array end so it takes
                // the remainder. For 50000 bytes and a count of 3, the pieces are 0–16384,
                // 16384–32768 and then 32768–50000.
                segmentEnd = i == segmentCount - 1 ? fileBytes.length : segmentEnd + segmentSize;
            }

            successfullyDisassembled = true;
        }
        else {
            Log.d("ContentUtility", "disassembleFile - error encoding file");

            successfullyDisassembled = false;
        }

        return successfullyDisassembled;
    }

    /* Encapsulate a message */
    static String encryptMessage(Context appContext, String messageText, String publicKey) {

        // The base parameters are built from the key as passed, before the fallback below replaces
        // a null key with the local public key.
        String baseParameters = ConnectionUtility.makeConnectionParameters(appContext, publicKey, false);

        Log.d("ContentUtility", "encryptMessage - baseParameters = " + baseParameters);

        // With no recipient key, the secret is wrapped with this device's own public key.
        if (publicKey == null) {
            publicKey = ConnectionUtility.getPublicKey(appContext);
        }

        String allCharacters = "0123456789"
                + "abcdefghijklmnopqrstuvwxyz"
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        // Each message gets a fresh 43-character secret drawn from the 62 digits and letters. It
        // keys the AES step and is itself RSA-encrypted.
        String secret = Crypto.generateRandomString(allCharacters, 43);

        String parameterString = "";

        try {
            // a5 carries the RSA-encrypted secret and a6 the AES ciphertext, each URL-encoded and
            // appended after the base parameters.
            parameterString = baseParameters + "&a5=" + URLEncoder
                    .encode(Crypto.encryptPublic(secret, publicKey), "UTF-8");

            String encryptedMessage = Crypto.encryptMessage(messageText, secret);

            parameterString += "&a6=" + URLEncoder
                    .encode(encryptedMessage, "UTF-8");
        }
        catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();

            // An encoding failure returns an empty string rather than partial parameters.
            parameterString = "";
        }

        Log.d("ContentUtility", parameterString);

        return parameterString;
    }

    /* Choose file */
    static void sendFile(Context appContext, String forInstance, String toUsername) {

        Log.d("ContentUtility", "sendFile - toUsername = " + toUsername);

        View anchorView = ((Activity) appContext).findViewById(R.id.main_content);

        Intent loadFile = new Intent();
        loadFile.setAction(Intent.ACTION_GET_CONTENT);
        loadFile.addCategory(Intent.CATEGORY_OPENABLE);

        Uri startDir = Uri.parse(Utility.getExternalStorageDir() + "*/*");
        loadFile.setDataAndType(startDir, "*/*");

        // The recipient is kept in MainActivity statics because startActivityForResult delivers
        // the picked file later, identified only by fileRequestCode.
        MainActivity.pendingInstanceName = forInstance;
        MainActivity.pendingToUsername = toUsername;

        try {
            MainActivity.awaitingFileResult = true;

            ((Activity) appContext)
                    .startActivityForResult(

                            loadFile,
                            MainActivity.fileRequestCode);
        }
        catch (ActivityNotFoundException exception) {
            exception.printStackTrace();

            // No activity handles ACTION_GET_CONTENT, so only an error snackbar is shown.
            final String message = appContext.getString(R.string.message_no_file_chooser);

            Utility.showSimpleSnackbar(
                    appContext,
                    anchorView,
                    message,
                    Snackbar.LENGTH_LONG, 0,
                    R.color.colorError);
        }
    }

    /* Send image to other client */
    static void sendImage(Context appContext, String forInstance, String toUsername) {

        Log.d("ContentUtility", "sendImage - toUsername = " + toUsername);

        View anchorView = ((Activity) appContext).findViewById(R.id.main_content);
        Intent cameraIntent = new Intent();

        cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        MainActivity.pendingInstanceName = forInstance;
        MainActivity.pendingToUsername = toUsername;

        try {
            /* Save capture to private app directory */

            File filesDir = appContext.getFilesDir();

            // The capture goes to capture.jpg directly in the app's files directory, so each
            // capture replaces the previous one.
            File captureDir = new File(filesDir, "/");
            File captureFile = new File(captureDir, "capture.jpg");

            // captureUri is kept in MainActivity for use after the camera returns. FileProvider
            // throws IllegalArgumentException if this path is not configured for the authority.
            MainActivity.captureUri = FileProvider
                    .getUriForFile(

                            appContext,
                            "app.cymevio.one.fileprovider",
                            captureFile);

            // EXTRA_OUTPUT makes the camera write the full image to this URI.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, MainActivity.captureUri);

            ((Activity) appContext)
                    .startActivityForResult(

                            cameraIntent,
                            MainActivity.imageRequestCode);
        }
        catch (ActivityNotFoundException exception) {
            exception.printStackTrace();

            final String cameraFailedMessage = appContext
                    .getString(
                            R.string.message_no_camera);

            Utility.showSimpleSnackbar(
                    appContext,
                    anchorView,
                    cameraFailedMessage,
                    Snackbar.LENGTH_LONG, 0,
                    R.color.colorError);
        }
        catch (IllegalArgumentException exception) {
            // A FileProvider configuration failure is only logged; no snackbar is shown.
            exception.printStackTrace();
        }
    }

    /* Start periodic timer */
    static void startMessageTimer(final Context context, final WebView webView, boolean changeTimer) {

        // Cancelling first keeps a single timer alive, since this method is also called again from
        // onFinish.
        cancelMessageTimer();

        // Delays are in milliseconds. changeTimer gives a fixed 10000; otherwise the delay is
        // 30000 plus up to 15000 at random, so a draw of 0.5 gives 37500.
        long sendInterval = 30000;

        if (changeTimer) {
            sendInterval = 10000;
        }
        else {
            try {

                float randomInterval = SecureRandom
                        .getInstance("SHA1PRNG")
                        .nextFloat();

                sendInterval += (int) (15000 * randomInterval);
            }
            catch (NoSuchAlgorithmException exception) {
                // If SHA1PRNG is unavailable, the delay stays at 30000.
                exception.printStackTrace();
            }
        }

        Log.d("ContentUtility", "startMessageTimer - timeout interval = " + sendInterval);

        /* Start global message timer */

        messageTimer = new CountDownTimer(sendInterval, sendInterval) {

            // The tick interval equals the duration, so the work happens only in onFinish.
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                /* Remove old messages from store and forward table */

                ConnectionDatabase instance = ConnectionDatabase.getInstance(context);

                // Store-forward rows dated more than 259200000 milliseconds before now are removed
                // before the queue is read.
                instance.deleteStoreForwardByAge(System.currentTimeMillis() - 259200000);

                /* Fetch messages cached in database */

                ArrayList<ArrayList<String>> messagesToForward = instance
                        .query("store_forward_id, " +
                                        "store_forward_instance_name, " +
                                        "store_forward_text, " +
                                        "store_forward_data, " +
                                        "store_forward_file_id, " +
                                        "store_forward_attempts",
                                "store_forward",
                                null, null, "store_forward_date");

                if (messagesToForward != null) {
                    Log.d("ContentUtility", "startMessageTimer - messagesToForward = " + messagesToForward.size());

                    /* Fetch details from message */

                    for (ArrayList<String> messageToForward : messagesToForward) {

                        // Indexes follow the select list in the query above.
                        String saveId = messageToForward.get(0);
                        String saveInstanceName = messageToForward.get(1);
                        String saveText = messageToForward.get(2);
                        String saveData = messageToForward.get(3);
                        String saveFileId = messageToForward.get(4);
                        String saveAttempts = messageToForward.get(5);

                        Log.d("ContentUtility", "startMessageTimer - messageText = " + saveData);

                        /* Forward to the peer's current alias if known,
                         otherwise resend the stored data
                         */

                        int saveAttemptNumber = Integer.parseInt(saveAttempts);
                        String currentAlias = WebAppInterface.getPeerAlias(saveInstanceName);

                        if (currentAlias != null) {

                            // A non-empty file id routes the row to file forwarding, and that
                            // branch leaves the row in the table. The message branch deletes the
                            // row at once.
                            if (!saveFileId.equals("")) {
                                WebAppInterface.prepareToForwardFile(
                                        context,
                                        webView,
                                        currentAlias,
                                        saveFileId);
                            }
                            else {
                                WebAppInterface.prepareToForwardMessage(
                                        context,
                                        webView,
                                        currentAlias,
                                        saveInstanceName,
                                        saveText);

                                /* Delete message from database */

                                instance.deleteStoreForward(saveId);
                            }

                        }
                        else if (!saveData
                                .equals("")) {
                            // Resent without an alias. Each attempt raises the stored count, and
                            // the row is deleted when the count reaches 30; for example, a stored
                            // 29 becomes 30 and the row is removed. Rows with no alias and empty
                            // data are skipped and keep their count.
                            WebAppInterface.sendMessage(
                                    context,
                                    webView,
                                    null,
                                    saveData,
                                    false);

                            /* Delete message from database if maximum attempts exceeded */

                            if (saveAttemptNumber + 1 >= 30) {
                                instance.deleteStoreForward(saveId);
                            }
                            else {
                                instance.updateStoreForwardAttempts(saveId, saveAttemptNumber + 1);
                            }
                        }
                    }
                }

                /* Restart the timer with a random interval */

                startMessageTimer(context, webView, false);
            }
        };

        // The first pass runs only after the full interval; nothing is sent at start.
        messageTimer.start();
    }

}
