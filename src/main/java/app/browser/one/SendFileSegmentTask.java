/*
 * Sends one segment of a file to one peer when the Handler posted by SendFileClickListener runs
 * it. It cuts its slice using cursors shared with that peer's other tasks. It encrypts the file
 * name, mode label, segment number and, in secure mode, the data under a fresh passphrase, and
 * puts that passphrase, encrypted with the peer's public key, in a5. The URL-encoded parameters go
 * to WebAppInterface.sendData. The last segment records the transfer and reports its rate, and
 * after the last peer it resets the meter and fileTransferActive. If stopFileTransfer cleared that
 * flag first, each remaining task only clears the meter.
 */
package app.browser.one;

import com.google.android.material.snackbar.Snackbar;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

class SendFileSegmentTask implements Runnable {

    final int fileIndex;
    final int totalFiles;
    final boolean encrypt;
    final String baseParameters;
    final int segmentCount;
    final int segmentIndex;
    final ArrayList instanceEntry;
    final byte[] fileBytes;
    final int[] segmentEnd;
    final int[] segmentStart;
    final long startTimeSeconds;
    final String publicKey;
    final SendFileClickListener clickListener;

    SendFileSegmentTask(SendFileClickListener clickListener, int segmentCount, int segmentIndex, int[] segmentEnd, byte[] fileBytes, int[] segmentStart, String baseParameters, String publicKey, boolean encrypt, long startTimeSeconds, ArrayList instanceEntry, int fileIndex, int totalFiles) {
        this.clickListener = clickListener;
        this.segmentCount = segmentCount;
        this.segmentIndex = segmentIndex;
        this.segmentEnd = segmentEnd;
        this.fileBytes = fileBytes;
        this.segmentStart = segmentStart;
        this.baseParameters = baseParameters;
        this.publicKey = publicKey;
        this.encrypt = encrypt;
        this.startTimeSeconds = startTimeSeconds;
        this.instanceEntry = instanceEntry;
        this.fileIndex = fileIndex;
        this.totalFiles = totalFiles;
    }

    @Override
    public void run() {
        if (WebAppInterface.fileTransferActive) {
            // send segment number
            String segmentAndNumber = String.valueOf((segmentCount * ContentUtility.segmentStride) + segmentIndex);

            // send file segment; the last segment takes the rest of the file
            if (segmentEnd[0] >= fileBytes.length || segmentIndex == segmentCount) {
                // Also clamps an end that has run past the data, since copyOfRange would otherwise
                // pad the slice with zero bytes.
                segmentEnd[0] = fileBytes.length;
            }
            byte[] fileSegment = Arrays.copyOfRange(fileBytes, segmentStart[0], segmentEnd[0]);
            segmentStart[0] = segmentEnd[0];
            // The segment before the last moves the end to the file length, so the last segment
            // takes the remainder. With a segment size of 1000 and 2500 bytes, segmentCount is 2:
            // segment 1 copies 0–1000, the end then jumps to 2500, and segment 2 copies 1000–2500.
            segmentEnd[0] = segmentIndex == segmentCount - 1 ? fileBytes.length : segmentEnd[0] + ContentUtility.segmentSize;

            // generate new secret (passphrase) and encrypt it with recipient's public key; used as symmetric key for the parameters
            String passphrase = Crypto.generateRandomString("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", 43);

            // A new 43-character passphrase is made for each segment, so every segment needs its
            // own a5 before the peer can read a7, a8888, a10 and, in secure mode, a8.
            String parameterString = baseParameters;

            // encrypt and add file name, file segment, transfer mode and segment number
            try {
                parameterString += "&a5=" + URLEncoder.encode(Crypto.encryptPublic(passphrase, publicKey), "UTF-8");
                parameterString += "&a7=" + URLEncoder.encode(Crypto.encryptMessage(clickListener.fileName, passphrase), "UTF-8");
                if (encrypt) { // send encrypted file
                    String fileSegmentEncryptedAndEncoded = Crypto.encryptBytes(fileSegment, passphrase);
                    parameterString += "&a8=" + URLEncoder.encode(fileSegmentEncryptedAndEncoded, "UTF-8");
                    parameterString += "&a8888=" + URLEncoder.encode(Crypto.encryptMessage(clickListener.context.getString(R.string.file_transfer_mode_secure), passphrase), "UTF-8"); // fileModeEncrypted

                }
                else { // send unencrypted file
                    // Fast mode sends the raw bytes as hex with no encryption; only the mode label
                    // is encrypted, and the receiver compares that label with the secure one when
                    // rebuilding the file.
                    String fileSegmentDoubleEncodedAndEncoded = Utility.bytesToHex(fileSegment);
                    parameterString += "&a8=" + URLEncoder.encode(fileSegmentDoubleEncodedAndEncoded, "UTF-8");
                    parameterString += "&a8888=" + URLEncoder.encode(Crypto.encryptMessage(clickListener.context.getString(R.string.file_transfer_mode_fast), passphrase), "UTF-8"); // fileModeDecrypted
                }
                // send segmentAndNumber
                parameterString += "&a10=" + URLEncoder.encode(Crypto.encryptMessage(segmentAndNumber, passphrase), "UTF-8");
            }
            catch (Exception exception) {
                // If any step throws, the string keeps only what was appended before the failure,
                // and sendData below still runs with it.
                exception.printStackTrace();
            }

            long durationSeconds = System.currentTimeMillis() / 1000 - startTimeSeconds;

            // Progress refreshes on indexes 10, 20, 30 and so on, so a transfer of fewer than ten
            // segments shows only the preparing text until it finishes.
            if (segmentIndex % 10 == 0) {
                WebAppInterface.updateProgressMeter(clickListener.context, clickListener.webView, "Sending " + clickListener.fileName + " . . .", segmentCount, segmentIndex, ContentUtility.segmentSize, durationSeconds);
            }

            // getPeerAlias returns the cached peer id, or null once the peer has left the cache;
            // sendData then passes an empty target.
            WebAppInterface.sendData(clickListener.context, clickListener.webView, WebAppInterface.getPeerAlias((String) instanceEntry.get(0)), parameterString);

            // Only the final index writes the "sent to" File row and the summary snackbar.
            if (segmentIndex == segmentCount) {
                // display confirmation
                String timestamp = String.valueOf(System.currentTimeMillis());
                clickListener.database.insertConnection(timestamp, (String) instanceEntry.get(0), "", "sent to", "File", clickListener.fileName, "", "", "", clickListener.networkStatus, clickListener.status);
                int rate = 0;
                if (durationSeconds > 0) {
                    // The rate counts whole segments. For example, 50 segments of 20480 bytes over
                    // 10 s gives 1024000 / 10 / 1024 = 100. A transfer under one second leaves it
                    // at 0 rather than dividing by zero.
                    rate = (int) (segmentCount * ContentUtility.segmentSize / durationSeconds / 1024);
                }
                Utility.showSimpleSnackbar(clickListener.context, clickListener.webView, clickListener.context.getString(R.string.message_file_segments, segmentCount, (segmentCount > 1 ? "s" : ""), durationSeconds, rate), Snackbar.LENGTH_LONG, 0, R.color.colorSuccess);
                // fileIndex equals totalFiles only in the last peer's tasks, so the meter and the
                // flag are reset once, after that peer's final segment.
                if (fileIndex == totalFiles) { // all files are complete
                    WebAppInterface.updateProgressMeter(clickListener.context, clickListener.webView, "", 0, 0, 0, 0);
                    if (totalFiles > 1) {
                        MainActivity.hideWebRtc(clickListener.context);
                    }
                    WebAppInterface.fileTransferActive = false;
                }
            }
        }
        else {
            // The transfer was canceled, so every remaining queued task clears the meter instead
            // of sending.
            WebAppInterface.updateProgressMeter(clickListener.context, clickListener.webView,"", 0, 0, 0, 0);
        }
    }
}
