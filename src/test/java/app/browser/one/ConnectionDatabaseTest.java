/*
 * Robolectric tests of ConnectionDatabase: upgrades from older schema versions, the trust row
 * recorded when a friend replies, transactions and quoting, and how a database that cannot be
 * opened fails. upgradedFrom writes an older database straight into the app's own database file
 * and stamps its version, then opens it through TestSupport.database() so the upgrade path runs.
 * The tests then check the tables and rows through the class's count, select, query and insert
 * methods.
 */
package app.browser.one;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDatabaseTest extends TestSupport {

    // the friend table as versions 18 to 22 have it
    private static final String INSTANCE = "CREATE TABLE instance (instance_id INTEGER PRIMARY KEY, instance_name TEXT, instance_birth_date TEXT, instance_alias TEXT, instance_seed TEXT, instance_public_key TEXT, instance_date TEXT, instance_trusted INTEGER, instance_trust_score INTEGER DEFAULT 0, instance_problems TEXT, instance_code TEXT, instance_hash TEXT, instance_group INTEGER";

    // a database file left by an earlier version, with the given statements run on it
    private static ConnectionDatabase upgradedFrom(int version, String... statements) throws Exception {
        // Uses the same file the app opens, the database path named after MainActivity.appName, so
        // the next open sees these tables.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath(MainActivity.appName), null);
        for (String statement : statements) {
            old.execSQL(statement);
        }
        // The version is set and the file closed before database() opens it, so the upgrade starts
        // from this version.
        old.setVersion(version);
        old.close();
        return database();
    }

    // each upgrade keeps what the jobs read, empties the store-forward queue and makes the new tables
    @Test
    public void upgrades() throws Exception {
        // INSTANCE leaves its column list open, so each caller closes it: here with ");", at
        // version 17 with one more column.
        ConnectionDatabase database = upgradedFrom(21,
                INSTANCE + ");",
                "INSERT INTO instance (instance_alias, instance_trusted) VALUES ('Anna', 1);",
                "CREATE TABLE store_forward (store_forward_id INTEGER PRIMARY KEY, store_forward_text TEXT);",
                "INSERT INTO store_forward (store_forward_text) VALUES ('Hi');");
        assertEquals("1", database.selectValue("instance_trusted", "instance", "instance_alias = 'Anna'"));
        // The upgrade empties store_forward even though it held a row, and creates the segment,
        // bookmark and connection tables empty.
        assertEquals(0, database.countRows("store_forward_id", "store_forward", null));
        assertEquals(0, database.countRows("store_forward_segment_id", "store_forward_segment", null));
        assertEquals(0, database.countRows("bookmark_id", "bookmark", null));
        assertEquals(0, database.countRows("connection_id", "connection", null));
        database.close();

        // version 17 drops the previous public key and keeps the friends
        database = upgradedFrom(17,
                "DROP TABLE instance;",
                INSTANCE + ", instance_previous_public_key TEXT);",
                "INSERT INTO instance (instance_alias, instance_previous_public_key) VALUES ('Anna', 'old key');");
        assertEquals("Anna", database.selectValue("instance_alias", "instance", null));
        // countRows gives -1 when its query fails; here that shows the column is gone while the
        // row, checked above, stayed.
        assertEquals(-1, database.countRows("instance_previous_public_key", "instance", null));
        database.close();

        // from version 14, and from version 1, the friend table is made anew and passes the later steps
        for (int version : new int[] {14, 1}) {
            // With no instance table left, the upgrade must create it; an insert that returns "OK"
            // and a row count of 1 show it does.
            database = upgradedFrom(version, "DROP TABLE instance;");
            assertEquals("OK", database.insertInstance("n", "", "Nat", false, false, ""));
            assertEquals(1, database.countRows("instance_id", "instance", null));
            database.close();
        }
    }

    // a message received from a friend within the hour after one was sent to them is a trust opportunity
    @Test
    public void replyToASentMessageIsRecordedForTrust() throws Exception {
        ConnectionDatabase database = database();
        // A sent message and then a reply from the same partner give exactly one trust row.
        database.insertConnection(null, "peer", "", "sent to", "Message", "Hi", "Hi", "", "", "", "");
        database.insertConnection(null, "peer", "", "received from", "Message", "Hello", "Hello", "", "", "", "");
        assertEquals(1, database.countRows("trust_id", "trust", null));
    }

    // a failing statement rolls back its transaction and its text is the result; quotes stay data
    @Test
    public void transactionsAndQuotes() throws Exception {
        ConnectionDatabase database = database();
        // The first insert is valid and the second names a missing table, so the whole batch fails
        // and the result is the error text.
        String result = database.executeInTransaction(new ArrayList<>(Arrays.asList(
                "INSERT INTO bookmark (bookmark_url, bookmark_title) VALUES ('a', 'b');",
                "INSERT INTO missing VALUES (1);")));
        assertTrue(result, result.startsWith("no such table: missing"));
        // The bookmark insert was rolled back with the failing statement.
        assertEquals(0, database.countRows("bookmark_id", "bookmark", null));
        // Both query and selectValue return null when their query fails.
        assertNull(database.query("x", "missing", null, null, null));
        assertNull(database.selectValue("x", "missing", null));

        // Names, aliases and problem texts with single quotes are stored and read back unchanged,
        // and they match in update and delete.
        assertEquals("OK", database.insertInstance("it's", "", "O'Brien", false, true, "h"));
        assertEquals("OK", database.updateInstanceProblems("O'Brien", "Key 'changed'"));
        // query returns the rows as lists of strings in column order.
        assertEquals("[[it's, O'Brien, Key 'changed']]", database.query("instance_name, instance_alias, instance_problems", "instance", null, null, null).toString());
        assertEquals("OK", database.deleteInstance("O'Brien"));
        assertEquals(0, database.countRows("instance_id", "instance", null));

        // a database that cannot be opened is a failed result, and other threads can still use it
        database.close();
        File file = RuntimeEnvironment.getApplication().getDatabasePath(MainActivity.appName);
        // A directory in place of the file makes every later open fail.
        assertTrue(file.delete() && file.mkdir());
        assertNotEquals("OK", database.executeInTransaction(new ArrayList<>(Arrays.asList("DELETE FROM bookmark;"))));
        FutureTask<ArrayList<ArrayList<String>>> other = new FutureTask<>(() -> database.query("bookmark_id", "bookmark", null, null, null));
        new Thread(other).start();
        // The query runs on another thread with a five-second limit, so a hang fails the test with
        // a timeout and does not block it.
        assertNull(other.get(5, TimeUnit.SECONDS));
    }
}
