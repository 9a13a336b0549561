/*
 * Turns the Yes press of the send-file dialog into a timed series of segment sends to every entry
 * in WebAppInterface.targetPeers. onClick reads the mode and delay switches and stretches the
 * per-segment delay when the recipient's benchmark ran slower. It loads the bytes from
 * MainActivity.uploadUri, recompressed as JPEG when that succeeds, or from the stored segments
 * under fileId. For each peer it builds connection parameters once, then posts one
 * SendFileSegmentTask per segment on a Handler. Those tasks read fileName, context, webView and
 * database back through this listener.
 */
package app.browser.one;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

class SendFileClickListener implements DialogInterface.OnClickListener {
    /**
     * Computed in prepareFileSend as (peer score − own score) / own score. Scores are benchmark
     * milliseconds, so a positive value means the peer's benchmark took longer.
     */
    final double performanceDifferential;
    final SwitchMaterial encryptSwitch;
    final SwitchMaterial delaySwitch;
    final String fileName;
    final Context context;
    final WebView webView;
    final String fileId;
    final ConnectionDatabase database;
    final String networkStatus;
    final String status;

    SendFileClickListener(SwitchMaterial encryptSwitch, SwitchMaterial delaySwitch, double performanceDifferential, String fileName, Context context, WebView webView, String fileId, ConnectionDatabase database, String networkStatus, String status) {
        this.encryptSwitch = encryptSwitch;
        this.delaySwitch = delaySwitch;
        this.performanceDifferential = performanceDifferential;
        this.fileName = fileName;
        this.context = context;
        this.webView = webView;
        this.fileId = fileId;
        this.database = database;
        this.networkStatus = networkStatus;
        this.status = status;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        byte[] fileBytes = null;
        // get selection
        boolean useEncryption = encryptSwitch.isChecked();
        Log.d("WebAppInterface", "prepareData - useEncryption = " + useEncryption); // useEncryption = false means fast (no encryption)

        // set file send delays based on the delay switch and adjust them according to difference in performance scores
        long fileSegmentDelay = delaySwitch.isChecked() ? MainActivity.delaySegmentLong : MainActivity.delaySegmentShort;
        long encryptedFileSegmentDelay = delaySwitch.isChecked() ? MainActivity.delaySegmentEncryptedLong : MainActivity.delaySegmentEncryptedShort;
        if (performanceDifferential >= 0.5) { // recipient device is considerably slower than our device
            // The factor is the differential times 2.2. It is 1.1 at the 0.5 threshold and 2.2 at
            // 1.0, and it reaches the cap of 10 from about 4.55 upward. At differential 1.0 a 100
            // ms delay becomes 220 ms; below 0.5 the base delays stay unchanged.
            double delayFactor = performanceDifferential * 1.1 / 0.5;
            if (delayFactor > 10) { // don't take more than 10 times the delay value
                delayFactor = 10;
            }
            fileSegmentDelay = (long) (fileSegmentDelay * delayFactor);
            encryptedFileSegmentDelay = (long) (encryptedFileSegmentDelay * delayFactor);
        }
        Log.d("WebAppInterface", "prepareData - performanceDifferential = " + performanceDifferential + " / FILE_SEGMENT_DELAY = " + fileSegmentDelay + " / FILE_SEGMENT_DELAY_ENCRYPTED = " + encryptedFileSegmentDelay);

        Log.d("WebAppInterface", "prepareData - fileName = " + fileName);
        // A set uploadUri means a freshly picked file; otherwise the file is rebuilt from the
        // stored segments of fileId. Both paths return early with an error snackbar when no bytes
        // come back, before any progress or flag changes.
        if (MainActivity.uploadUri != null) {
            fileBytes = Utility.readUriBytes(context, MainActivity.uploadUri);
            if (fileBytes == null) {
                Utility.showSimpleSnackbar(context, webView, context.getString(R.string.message_file_encoding_error), Snackbar.LENGTH_LONG, 0, R.color.colorError);
                return;
            }
            // use the compressed image if compression is enabled and succeeds
            byte[] fileBytesResized = null;
            if (MainActivity.compressImages) {
                fileBytesResized = Utility.compressUriToJpeg(context, MainActivity.uploadUri, MainActivity.imageQuality);
            }
            // A null result from compressUriToJpeg keeps the original bytes.
            fileBytes = (fileBytesResized != null) ? fileBytesResized : fileBytes;
        }
        else { // use stored file
            fileBytes = ContentUtility.assembleSegments(context, fileId);
            if (fileBytes == null) {
                Utility.showSimpleSnackbar(context, webView, context.getString(R.string.message_file_assembly_error), Snackbar.LENGTH_LONG, 0, R.color.colorError);
                return;
            }
        }
        final long startTimeSeconds = System.currentTimeMillis() / 1000;

        // set progress bar
        WebAppInterface.updateProgressMeter(context, webView, "Preparing " + fileName + " . . .", 0, 0, 0, 0);

        int nFilesToSend = WebAppInterface.targetPeers.size();
        // One-element array so the counter can be bumped inside the loop. Its current value is
        // copied into each task, giving a peer's tasks a 1-based peer index that the last segment
        // compares with nFilesToSend.
        final int[] nFilesSent = {1};
        for (Object i : WebAppInterface.targetPeers) {
            WebAppInterface.updateProgressMeter(context, webView, "Preparing " + fileName + " . . .", 0, 0, 0, 0);
            ArrayList instanceEntry = (ArrayList) i;
            String publicKey = (String) instanceEntry.get(1);
            final String baseParameters = ConnectionUtility.makeConnectionParameters(context, publicKey, false);
            if (baseParameters == null) { // no parameters for this target
                continue;
            }
            Log.d("WebAppInterface", "prepareData - baseParameters = " + baseParameters);
            // Fresh cursors for each peer, shared by all of that peer's tasks. Each task reads
            // them and advances them for the next one, which relies on the tasks running in
            // posting order.
            final int[] segmentStart = {0};
            final int[] segmentEnd = {ContentUtility.segmentSize};
            // Integer division drops the remainder, and the final segment absorbs it rather than
            // getting a segment of its own.
            int nSegmentsToSend = (fileBytes.length / ContentUtility.segmentSize);
            if (nSegmentsToSend == 0) { // file is smaller than one segment
                nSegmentsToSend = 1;
            }
            // schedule each segment
            WebAppInterface.fileTransferActive = true;

            WebAppInterface.handler = null;
            // The static field keeps only the newest Handler. Tasks posted through an earlier
            // instance stay in the looper's queue and still run.
            WebAppInterface.handler = new Handler();
            for (int m = 1; m <= nSegmentsToSend; m++) {
                SendFileSegmentTask r = new SendFileSegmentTask(this, nSegmentsToSend, m, segmentEnd, fileBytes, segmentStart, baseParameters, publicKey, useEncryption, startTimeSeconds, instanceEntry, nFilesSent[0], nFilesToSend);
                // Segment m runs m delays from now, so with a 200 ms delay segments fire at 200,
                // 400 and 600 ms. Every peer's schedule starts at the same moment, so peers are
                // served side by side.
                WebAppInterface.handler.postDelayed(r, m * (useEncryption ? encryptedFileSegmentDelay : fileSegmentDelay));
            }
            nFilesSent[0]++;
        }
        // The stored row is removed as soon as the sends are scheduled, without waiting for the
        // segments to go out.
        if (fileId != null) { // delete store_forward entry
            database.deleteStoreForwardFile(fileId);
        }
    }
}
