/*
 * Tests how ContentUtility cuts a file into stored segments and joins them again. In the first
 * test, disassembleFile reads the file at MainActivity.uploadUri and writes one row per segment
 * into store_forward_segment under a file id; assembleSegments then rebuilds the bytes from those
 * rows. In the second test, assembleFile works on received File rows of the connection table: it
 * waits until every numbered part is present, writes the parts in code order to Downloads, and
 * then collapses the rows into one.
 */
package app.browser.one;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentTest extends TestSupport {

    @Test
    public void fileIsStoredInNumberedSegmentsAndJoinedAgain() throws Exception {
        MainActivity activity = startPastLogin().get();
        ConnectionDatabase database = ConnectionDatabase.getInstance(activity);
        MainActivity.captureTaken = false;
        // {size, segments}: the last segment takes the rest; an empty file is one empty segment
        for (int[] file : new int[][] {{50000, 3}, {0, 1}}) {
            MainActivity.uploadUri = FileTransferTest.file(activity, "file" + file[0], file[0]);
            assertTrue(ContentUtility.disassembleFile(activity, "id" + file[0]));
            // The data column holds two characters per byte, so half its length is the segment's
            // size in bytes. Rows come back sorted by segment code.
            ArrayList<ArrayList<String>> rows = database.query("store_forward_segment_code, length(store_forward_segment_data) / 2", "store_forward_segment", "store_forward_file_id = 'id" + file[0] + "'", null, "store_forward_segment_code");
            assertEquals(file[1], rows.size());
            for (int i = 0; i < file[1]; i++) {
                // A segment's code is the segment count times 100000 plus its position from 1. The
                // 50000-byte file gives 300001 to 300003; the empty file gives 100001.
                assertEquals(String.valueOf(file[1] * 100000 + i + 1), rows.get(i).get(0));
                // Full segments hold 16384 bytes and the last one takes what is left. For 50000
                // bytes that is 16384, 16384 and 50000 - 32768 = 17232, so the last segment can
                // exceed 16384. For the empty file it is 0 - 0 = 0.
                assertEquals(String.valueOf(i < file[1] - 1 ? 16384 : file[0] - 16384 * i), rows.get(i).get(1));
            }
            assertArrayEquals(Utility.readUriBytes(activity, MainActivity.uploadUri), ContentUtility.assembleSegments(activity, "id" + file[0]));
        }
        // A file id with no segments gives null, not an empty array.
        assertNull(ContentUtility.assembleSegments(activity, "unknown"));
    }

    @Test
    public void receivedSegmentsAreAssembledInOrderOnceAllAreIn() throws Exception {
        MainActivity activity = startPastLogin().get();
        ConnectionDatabase database = ConnectionDatabase.getInstance(activity);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The first insert into Downloads gets the id 1 from the shadow resolver, so the assembled
        // file is written to this stream.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/downloads/1"), saved);

        // the third of three arrives first; the second is still missing
        database.insertConnection(null, "partner", "", "received from", "File", "a.bin", "03", "secret", "300003", "", "");
        // The contents are hex: "0101" is the bytes 1,1, and the code 300001 makes this part 1 of
        // 3.
        database.insertConnection(null, "partner", "", "received from", "File", "a.bin", "0101", "secret", "300001", "", "");
        // Part 300002 is missing, so nothing is written, and both rows keep their secret.
        assertFalse(ContentUtility.assembleFile(activity, "a.bin", "partner", "Bob", false));
        assertEquals(2, ChatTest.count(activity, "connection", "connection_secret != ''"));

        database.insertConnection(null, "partner", "", "received from", "File", "a.bin", "0202", "secret", "300002", "", "");
        assertTrue(ContentUtility.assembleFile(activity, "a.bin", "partner", "Bob", false));
        // The parts are joined in code order, 01 01, 02 02, 03, whatever order they arrived in.
        assertArrayEquals(new byte[] {1, 1, 2, 2, 3}, saved.toByteArray());
        // Only one row is left, with its secret and contents cleared.
        assertEquals(1, ChatTest.count(activity, "connection", "connection_secret = '' AND connection_contents = ''"));
        assertEquals(1, ChatTest.count(activity, "connection", null));
    }
}
