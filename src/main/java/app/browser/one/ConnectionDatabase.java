/*
 * Wraps one SQLite database for the app: a single shared helper builds the schema, migrates it
 * between versions, and offers small methods that insert, update, delete and read rows in the
 * instance, connection, trust, store-forward, server, bookmark, greenlist, browsing history and
 * identity tables. Almost every write method assembles SQL text, mostly by concatenating values
 * with single quotes doubled, and hands a list of statements to executeInTransaction. That method
 * runs the list atomically under the write half of a fair read-write lock and returns "OK" or the
 * SQLite error message. Readers go through query, selectValue and countRows under the read half of
 * the same lock. The lock is a field of the object, so it only orders callers that share the
 * instance returned by getInstance.
 */
package app.browser.one;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// database helper class, shared as singleton
class ConnectionDatabase extends SQLiteOpenHelper {

    // constants
    private final static String databaseName = MainActivity.appName;

    // constructor
    public ConnectionDatabase(Context context) {
        // SQLiteOpenHelper compares version 22 with the version stored in the file. A new file
        // runs onCreate, while an older one runs onUpgrade with its old number, so any schema
        // change must raise this number and add a matching upgrade case.
        super(context, databaseName, null, 22);
        // The lock is fair, so waiting threads get it roughly in arrival order and a steady stream
        // of readers cannot hold off a writer indefinitely.
        lock = new ReentrantReadWriteLock(true);
    }

    // variables
    private static ConnectionDatabase instance = null;  // private static singleton instance
    /**
     * Write methods hold the write lock for a whole transaction. A thread that still holds the
     * read lock cannot take the write lock, so a read must be finished before a write method is
     * called on the same thread.
     */
    private ReentrantReadWriteLock lock;  // fair read-write lock guarding concurrent reads and writes to database
    /**
     * Static and shared by all instances. insertInstance uses it to format the current time into
     * instance_date as year-month-day hour:minute:second text in the default locale.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());  // status date format including hours, minutes and seconds
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour. insertConnection subtracts it from the current time
     * to get the cutoff after which a sent message still counts as recent.
     */
    private final long ttlMillis = 60L * 60L * 1000L;  // Time-To-Live in milliseconds

    // method to return singleton instance of ConnectionDatabase class
    public static synchronized ConnectionDatabase getInstance(Context context) {
        // if no instance has been created, create one and return it; else return existing instance
        if (instance == null) {
            // Only the first caller's context is ever used, and later calls ignore their argument.
            // Every caller therefore shares the same lock and database handle.
            instance = new ConnectionDatabase(context.getApplicationContext());  // use application context, so Activity context isn't leaked, thereby causing memory issues
        }
        return instance;
    }

    // method to escape single quotes of given value for use inside SQL string literal; null becomes "null" as in plain concatenation
    private static String escapeQuotes(String value) {
        // Example: it's becomes it''s, which SQLite reads back as it's inside a quoted literal.
        // Callers that use replaceAll inline instead of this helper throw NullPointerException on
        // a null value, so the two forms differ only on null input.
        return String.valueOf(value).replace("'", "''");
    }

    // method to insert into store_forward_segment table, intended only for segment array
    String insertStoreForwardSegment(String fileId, String code, String data) {

        // write record to store_forward_segment table
        ArrayList<String> list = new ArrayList<>();
        // All three values go through String.replaceAll, so each must be non-null. A null throws
        // NullPointerException before the lock is touched, and nothing is written. No duplicate
        // check is made, so the same code for the same file id can be stored more than once.
        list.add("INSERT INTO store_forward_segment (store_forward_file_id, store_forward_segment_code, store_forward_segment_data)" +
                " VALUES ( '" +fileId.replaceAll("'", "''")+ "', '" +code.replaceAll("'", "''")+ "', '" +
                 data.replaceAll("'", "''") + "');");
        // Returns the literal "OK" on success, or the SQLite message text if opening the database
        // or running the statement failed.
        return executeInTransaction(list);
    }

    // method to update alias of instance table record, found by its current alias
    String updateInstanceAlias (String originalAlias, String instanceAlias) {

        // log update
        Log.d("DatabaseHelper", "updateInstanceAlias - original alias = " + originalAlias + " / alias = " + instanceAlias);

        // update table
        String statement = "UPDATE instance SET instance_alias = '" + instanceAlias.replaceAll("'", "''") + "'";
        // Every row carrying the old alias is renamed, not just one. If none matches, the
        // statement changes nothing and still returns "OK". The new alias must be non-null for
        // replaceAll, while a null old alias matches only rows whose alias is the text null.
        statement = statement + " WHERE instance_alias = '" + escapeQuotes(originalAlias) + "'";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to update community birth_date of instance table record
    String updateInstanceBirthDate (String instanceAlias, String communityBirthDate) {

        // log update
        Log.d("DatabaseHelper", "updateInstanceBirthDate - alias = " + instanceAlias + " / birthDate = " + communityBirthDate);

        // update table
        String statement = "UPDATE instance SET instance_birth_date = '" + communityBirthDate.replaceAll("'", "''") + "'";
        // Works like the alias update: all rows with this alias get the new birth date, and an
        // unknown alias is not an error. The birth date must be non-null.
        statement = statement + " WHERE instance_alias = '" + escapeQuotes(instanceAlias) + "'";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to update hash of instance table record
    String updateInstanceHash (String instanceAlias, String instanceHash) {

        // log update
        Log.d("DatabaseHelper", "updateInstanceHash - alias = " + instanceAlias + " / hash = " + instanceHash);

        // update table, values as parameters
        lock.writeLock().lock();
        // This method runs one statement without an explicit transaction, which SQLite still
        // applies atomically. Because getWritableDatabase sits inside the try, a failure to open
        // the database is caught as well.
        try {
            // The values are bound to the two ? placeholders instead of being quoted into the
            // text, so no escaping is needed here. A null hash is bound as SQL NULL rather than
            // stored as the text null.
            getWritableDatabase().execSQL("UPDATE instance SET instance_hash = ? WHERE instance_alias = ?;", new Object[] {instanceHash, instanceAlias});
        } catch (SQLException exception) {
            // Returning from the catch still runs the finally block first, so the write lock is
            // released on failure too.
            return exception.getMessage();
        } finally {
            lock.writeLock().unlock();
        }
        return "OK";
    }

    // method to update key of instance table record
    String updateInstanceKey (String instanceAlias, String instancePublicKey) {

        // log update
        Log.d("DatabaseHelper", "updateInstanceKey - alias = " + instanceAlias + " / publicKey = " + instancePublicKey);

        // update table
        String statement = "UPDATE instance SET instance_public_key = '" + escapeQuotes(instancePublicKey) + "'";
        // Writes the same column as updateInstancePublicKey. Here a null key is stored as the text
        // null, whereas updateInstancePublicKey throws NullPointerException on null.
        statement = statement + " WHERE instance_alias = '" + escapeQuotes(instanceAlias) + "'";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to update name of instance table record
    String updateInstanceName (String instanceAlias, String instanceName) {

        // log update
        Log.d("DatabaseHelper", "updateInstanceName - alias = " + instanceAlias + " / name = " + instanceName);

        // update table
        String statement = "UPDATE instance SET instance_name = '" + instanceName.replaceAll("'", "''") + "'";
        // Only rows matching the alias change. The name itself must be non-null because it goes
        // through replaceAll.
        statement = statement + " WHERE instance_alias = '" + escapeQuotes(instanceAlias) + "'";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to update problems field of instance table record
    String updateInstanceProblems (String instanceAlias, String instanceProblems) {

        // log update
        Log.d("DatabaseHelper", "updateInstanceProblems - alias = " + instanceAlias + " / problems = " + instanceProblems);

        // update table
        String statement = "UPDATE instance SET instance_problems = '" + instanceProblems.replaceAll("'", "''") + "'";
        // insertInstance creates rows with instance_problems set to Unverified, and this
        // overwrites that with the given text, which must be non-null.
        statement = statement + " WHERE instance_alias = '" + escapeQuotes(instanceAlias) + "'";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to update public key of instance table record
    String updateInstancePublicKey (String instanceAlias, String instancePublicKey) {

        // log update
        Log.d("DatabaseHelper", "updateInstancePublicKey - alias = " + instanceAlias + " / publicKey = " + instancePublicKey);

        // update table
        String statement = "UPDATE instance SET instance_public_key = '" + instancePublicKey.replaceAll("'", "''") + "'";
        // Same column and same WHERE rule as updateInstanceKey, but the key goes through
        // replaceAll and so must not be null.
        statement = statement + " WHERE instance_alias = '" + escapeQuotes(instanceAlias) + "'";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to update trusted status of instance table record
    String updateInstanceTrusted (String instanceAlias, boolean instanceTrusted) {

        // log update
        Log.d("DatabaseHelper", "updateInstanceTrusted - alias = " + instanceAlias + " / trusted = " + instanceTrusted);

        // update table
        String statement = "UPDATE instance SET instance_trusted = ";
        // The boolean becomes 1 or 0, matching the INTEGER column and the 1 or 0 that
        // insertInstance writes.
        if (instanceTrusted) {
            statement = statement + "1";
        } else {
            statement = statement + "0";
        }
        statement = statement + " WHERE instance_alias = '" + escapeQuotes(instanceAlias) + "'";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to update attempts of store_forward table record
    String updateStoreForwardAttempts (String storeForwardId, int storeForwardAttempts) {

        // log update
        Log.d("DatabaseHelper", "updateStoreForwardAttempts - id = " + storeForwardId + " / attempts = " + storeForwardAttempts);

        // update table
        String statement = "UPDATE store_forward SET store_forward_attempts = " + storeForwardAttempts;
        // The attempt count is an int concatenated as digits and needs no quoting, and a negative
        // count is written as is. The id is quoted even though store_forward_id is an INTEGER key,
        // and SQLite applies the column's integer affinity to a quoted number such as '42' before
        // comparing.
        statement = statement + " WHERE store_forward_id = '" + escapeQuotes(storeForwardId) + "'";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to clear contents of connection database record
    String clearConnectionContents (String id, String object, String contents) {

        // log entry, build statement to set object and contents and clear secret of outstanding record
        Log.d("DatabaseHelper", "clearConnectionContents - id = " + id + " / object = " + object + " / contents = " + contents);
        // object and contents go through replaceAll and must be non-null. Only the id is passed
        // through escapeQuotes.
        String statement = "UPDATE connection SET connection_object = '" +object.replaceAll("'", "''")+ "'";
        statement = statement + ", connection_contents = '" +contents.replaceAll("'", "''")+ "'";
        // Emptying the secret is what takes the row out of the outstanding set that
        // deleteOutstandingConnections removes.
        statement = statement + ", connection_secret = ''";
        // Only rows whose secret is still non-empty are changed, so after one successful call a
        // second call matches nothing and still returns "OK". Rows with a NULL secret never match,
        // because NULL != '' is not true in SQL. A null secret given to insertConnection is stored
        // as the text null, and that does match.
        statement = statement + " WHERE connection_secret != '' AND connection_id = '" + escapeQuotes(id) + "'";
        statement = statement + ";";

        // update record and return result
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to delete rows with positive index from server table
    String deleteAllServers() {

        // build sql statement to delete server records and return result
        Log.d("DatabaseHelper", "deleteAllServers");
        // Only rows with server_index above zero are removed. Rows with an index of zero, a
        // negative index or NULL survive, since NULL > 0 is not true.
        String statement = "DELETE FROM server WHERE";
        statement = statement + " server_index > 0";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to delete row from bookmark table
    String deleteBookmark(String id) {

        // execute sql statement
        ArrayList<String> list = new ArrayList<>();
        // bookmark_id is the primary key, so at most one row goes. An unknown id deletes nothing
        // and still returns "OK".
        list.add("DELETE FROM bookmark WHERE bookmark_id = '" +escapeQuotes(id)+ "';");
        return executeInTransaction(list);
    }

    // method to delete row from connection table
    String deleteConnection(String id) {

        // build sql statement and execute it
        String statement = "DELETE FROM connection WHERE connection_id = '" + escapeQuotes(id) + "'";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to delete aged rows from connection table
    String deleteConnections(String connectionAge, String connectionType) {

        // log entry, current time in seconds
        Log.d("DatabaseHelper", "deleteConnections - lifetime = " + connectionAge + " / type = " + connectionType);
        // Whole seconds, because the lifetime is parsed into seconds. The cutoff is turned back
        // into milliseconds below to match connection_date.
        long currentTimeSeconds = System.currentTimeMillis()/1000;

        // parse connection age to set minimum time of connections to be kept
        int connectionAgeSeconds = Utility.parseDurationSeconds(connectionAge);
        // A parse result of zero is treated as an invalid lifetime and returns an empty string,
        // which is neither "OK" nor an error message, and nothing is deleted.
        if (connectionAgeSeconds == 0) {
            Log.e("DatabaseHelper", "deleteConnections - invalid lifetime");
            return "";
        }
        // Example: at 1,000,000 s with a lifetime of 3,600 s, the cutoff is 996,400 s, written as
        // 996,400,000 ms. Rows dated at or before that are removed. The subtraction and
        // multiplication are done in long, so millisecond values don't overflow int.
        long minimumTimeMillis = (currentTimeSeconds - connectionAgeSeconds)*1000L;

        // build sql statement
        String statement = "DELETE FROM connection WHERE connection_date <= '" + minimumTimeMillis + "'";
        // A null type removes aged rows of every object type. Otherwise only rows of exactly that
        // type are removed.
        if (connectionType != null) {
            statement = statement + " AND connection_object_type = '" + escapeQuotes(connectionType) + "'";
        }
        statement = statement + ";";

        // delete old connection of given type and return result
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to delete row from greenlist table
    String deleteGreenlist(String id) {

        // execute sql statement
        ArrayList<String> list = new ArrayList<>();
        // greenlist_id is the primary key, so at most one row is removed. An unknown id still
        // returns "OK".
        list.add("DELETE FROM greenlist WHERE greenlist_id = '" +escapeQuotes(id)+ "';");
        return executeInTransaction(list);
    }

    // method to delete instance database records of given alias
    String deleteInstance(String alias) {

        // build sql statement and execute it
        Log.d("DatabaseHelper", "deleteInstance - alias = " + alias);
        // Removes every row with this alias, so several rows sharing an alias all go together. A
        // null alias matches only the text null.
        String statement = "DELETE FROM instance WHERE instance_alias = '" +escapeQuotes(alias)+ "'";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to delete outstanding rows from connection table
    String deleteOutstandingConnections() {

        // build sql statement to delete connection records with pending secret and return result
        Log.d("DatabaseHelper", "deleteOutstandingConnections");
        String statement = "DELETE FROM connection WHERE";
        // Outstanding here means a non-empty secret. Rows emptied by clearConnectionContents are
        // kept, and rows with a NULL secret are not matched either.
        statement = statement + " connection_secret != ''";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to delete store_forward database record
    String deleteStoreForward(String id) {

        // build sql statement and execute it
        Log.d("DatabaseHelper", "deleteStoreForward - id = " + id);
        // store_forward_id is the primary key, so at most one row is removed. Segment rows for the
        // same file are left alone; deleteStoreForwardFile removes those.
        String statement = "DELETE FROM store_forward WHERE store_forward_id = '" + escapeQuotes(id) + "'";
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to delete store_forward database records by age
    String deleteStoreForwardByAge(long ageMillis) {

        // build sql statement to delete records older than cutoff and return result
        Log.d("DatabaseHelper", "deleteStoreForwardByAge - ageCutoff = " + ageMillis);
        // ageMillis is used as an absolute cutoff timestamp, not a duration: rows whose
        // store_forward_date is strictly below it are deleted. Example: passing the current time
        // minus 86,400,000 removes rows stored more than a day ago, since insertStoreForward dates
        // rows in milliseconds.
        String statement = "DELETE FROM store_forward WHERE store_forward_date < " + ageMillis;
        statement = statement + ";";
        ArrayList<String> list = new ArrayList<>();
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to delete file store_forward and store_forward_segment database records
    String deleteStoreForwardFile(String fileId) {

        // build sql statements to delete segment and file rows
        Log.d("DatabaseHelper", "deleteStoreForwardFile - fileId = " + fileId);
        ArrayList<String> list = new ArrayList<>();
        // Segments are listed before the file rows, and both statements share one transaction.
        // Either both sets go, or on an error neither does.
        String statement = "DELETE FROM store_forward_segment WHERE store_forward_file_id = '" + escapeQuotes(fileId) + "'";
        statement = statement + ";";
        list.add(statement);
        // Every store_forward row naming this file id is removed, not only the first.
        statement = "DELETE FROM store_forward WHERE store_forward_file_id = '" + escapeQuotes(fileId) + "'";
        statement = statement + ";";
        list.add(statement);

        // delete rows and return result
        return executeInTransaction(list);
    }

    // method to execute passed SQL statements in a single transaction
    public String executeInTransaction (ArrayList<String> statementList) {

        // connect to database for writing in transaction, and return status
        lock.writeLock().lock();
        SQLiteDatabase database;
        try {
            // If opening the database or starting the transaction fails, the lock must be released
            // by hand here, because the try/finally below has not been entered yet.
            database = getWritableDatabase();
            database.beginTransaction();
        } catch (SQLException exception) {
            lock.writeLock().unlock();
            return exception.getMessage();
        }
        try {
            for (String statement : statementList) {
                // Statements run in list order. The first SQLException stops the loop, and the
                // later statements never run.
                database.execSQL(statement);
            }
            // Only reached when every statement succeeded. Without this mark, endTransaction rolls
            // back everything done in this call.
            database.setTransactionSuccessful();
        } catch (SQLException exception) {
            // Returns SQLite's message, but finally still ends the transaction, which rolls back
            // because it was never marked successful, and then releases the lock. Exceptions other
            // than SQLException also pass through finally and reach the caller.
            return exception.getMessage();
        } finally {
            // endTransaction comes before the unlock, so the commit or rollback finishes while
            // other threads are still kept out.
            database.endTransaction();
            lock.writeLock().unlock();
        }
        // The literal "OK" is the only success value. Any other return is an SQLite message, or an
        // empty string from deleteConnections and insertServer.
        return "OK";
    }

    // method to export given columns from given table where given condition (which may be null) to CSV file of given name in Documents directory; return record count, or -1 if exception
    public int exportQuery(String exportFilename, char exportQuote, char exportSeparator, boolean exportHeaders, String columnNames, String tableName, String whereSpec, String groupBy, String orderBy) {

        // if given, build where clause
        String querySpec = "SELECT " + columnNames + " FROM " + tableName;
        // whereSpec, groupBy and orderBy are pasted into the SQL exactly as given, so any quoting
        // inside them is up to the caller. Null leaves out that clause.
        if (whereSpec != null) {
            querySpec = querySpec + " WHERE " + whereSpec;
        }

        // if present, build group by clause
        if (groupBy != null) {
            querySpec = querySpec + " GROUP BY " + groupBy;
        }

        // if present, build order by clause
        if (orderBy != null) {
            querySpec = querySpec + " ORDER BY " + orderBy;
        }
        querySpec = querySpec + ";";

        // execute query
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor;
        int rowCount;
        try {
            cursor = database.rawQuery(querySpec, null);
            // getCount runs the query to count its rows. An SQLException from compiling or running
            // it returns -1, and no file is written.
            rowCount = cursor.getCount();
        } catch (SQLException exception) {
            exception.printStackTrace();
            return -1;
        }

        // create CSV file, if there are database records
        if (rowCount > 0) {

            // open file, writing column names if requested
            try {
                // The file goes in the shared Documents directory. createNewFile only creates it
                // if absent, and FileWriter then truncates any existing file, so an earlier export
                // with the same name is overwritten.
                File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File downloadFile = new File(downloadDirectory, exportFilename);
                downloadFile.createNewFile();
                Writer fileWriter = new FileWriter(downloadFile);
                // moveToFirst puts the cursor on the first row, which the do-while below needs
                // before its first pass.
                if (cursor.moveToFirst()) {

                    // write header row if requested
                    if (exportHeaders) {
                        // Header cells use the same quoting as data cells. Each name is wrapped in
                        // exportQuote, and separators go only between cells.
                        int columnCount = cursor.getColumnCount();
                        for (int i = 0; i <= columnCount - 1; i++) {
                            fileWriter.append(exportQuote);
                            if (cursor.getColumnName(i) != null) {
                                // With quote " a column named a"b is written as "a""b", the quote
                                // character doubled inside the cell.
                                fileWriter.append(cursor.getColumnName(i).replaceAll("" + exportQuote, "" + exportQuote + exportQuote));
                            } else {
                                // A missing name becomes a single space inside the quotes, so the
                                // header still has one cell per column.
                                fileWriter.append(" ");
                            }
                            fileWriter.append(exportQuote);
                            // No separator follows the last cell, so three columns give cell,
                            // separator, cell, separator, cell, then a newline.
                            if (i < columnCount - 1) {
                                fileWriter.append(exportSeparator);
                            }
                        }
                        fileWriter.append("\n");
                    }

                    // write data rows
                    do {
                        int columnCount = cursor.getColumnCount();
                        for (int i = 0; i <= columnCount - 1; i++) {
                            fileWriter.append(exportQuote);
                            if (cursor.getString(i) != null) {
                                // Example with quote " and separator ; on the values 5, He said
                                // "hi" and NULL: the line becomes "5";"He said ""hi""";" ".
                                fileWriter.append(cursor.getString(i).replaceAll("" + exportQuote, "" + exportQuote + exportQuote));
                            } else {
                                // A NULL value becomes a quoted single space.
                                fileWriter.append(" ");
                            }
                            fileWriter.append(exportQuote);
                            if (i < columnCount - 1) {
                                fileWriter.append(exportSeparator);
                            }
                        }
                        // Every row ends with \n, whatever the platform's line separator.
                        fileWriter.append("\n");
                    } while (cursor.moveToNext());
                }
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException exception) {
                // On a write failure the cursor is closed and -1 is returned, even though rows
                // were found.
                exception.printStackTrace();
                cursor.close();
                return -1;
            }
        }
        // Reached both after a successful export and when the query found no rows. Zero rows write
        // no file and return 0.
        cursor.close();

        // return result
        return rowCount;
    }

    // method to count rows in given table where given condition (which may be null), or -1 if exception
    public int countRows (String columnNames, String tableName, String whereSpec) {

        // if given, build where clause; read database and build query string
        lock.readLock().lock();
        String querySpec = "SELECT " + columnNames + " FROM " + tableName;
        if (whereSpec != null) {
            querySpec = querySpec + " WHERE " + whereSpec;
        }
        querySpec = querySpec + ";";

        // execute query and return value
        try {
            Cursor cursor = getReadableDatabase().rawQuery(querySpec, null);  // read-only
            int countRows = cursor.getCount();
            // The cursor is closed while the lock is still held, and finally then drops the read
            // lock on both the success and the failure path.
            cursor.close();
            return countRows;
        } catch (SQLException exception) {
            return -1;
        } finally {
            lock.readLock().unlock();
        }
    }

    // method to create schema of database tables
    @Override
    public void onCreate(SQLiteDatabase database) {

        // create history table
        database.execSQL("CREATE TABLE IF NOT EXISTS history (history_id INTEGER PRIMARY KEY AUTOINCREMENT, history_time INTEGER NOT NULL, history_qname TEXT NOT NULL, history_aname TEXT NOT NULL, history_resource TEXT NOT NULL, history_ttl INTEGER);");

        // create identity table
        database.execSQL("CREATE TABLE IF NOT EXISTS identity (identity_id INTEGER PRIMARY KEY AUTOINCREMENT, identity_time INTEGER NOT NULL, identity_address TEXT NOT NULL, identity_location TEXT, identity_instance_id TEXT, identity_username TEXT);");

        // create instance table and indices
        database.execSQL("CREATE TABLE IF NOT EXISTS instance (instance_id INTEGER PRIMARY KEY, instance_name TEXT, instance_birth_date TEXT, instance_alias TEXT, instance_seed TEXT, instance_public_key TEXT, instance_date TEXT, instance_trusted INTEGER, instance_trust_score INTEGER DEFAULT 0, instance_problems TEXT, instance_code TEXT, instance_hash TEXT, instance_group INTEGER);");  // note: only one instance_trust_score field here
        // Every statement in onCreate uses IF NOT EXISTS because onUpgrade calls this method at
        // its end to add whatever tables or indexes a migrated database lacks. Tables that already
        // exist are left as they are, even if their columns differ from these.
        database.execSQL("CREATE INDEX IF NOT EXISTS instance_2 ON instance (instance_name);");
        database.execSQL("CREATE INDEX IF NOT EXISTS instance_3 ON instance (instance_alias);");
        database.execSQL("CREATE INDEX IF NOT EXISTS instance_4 ON instance (instance_hash);");  // note: for lookups
        database.execSQL("CREATE INDEX IF NOT EXISTS instance_7 ON instance (instance_date);");
        database.execSQL("CREATE INDEX IF NOT EXISTS instance_8 ON instance (instance_trusted);");


        // create location table and indices
        database.execSQL("CREATE TABLE IF NOT EXISTS location (location_id INTEGER PRIMARY KEY, location_name TEXT, location_latitude REAL, location_longitude REAL, location_friends TEXT, location_notify BOOLEAN);");
        database.execSQL("CREATE INDEX IF NOT EXISTS location_2 ON location (location_name);");

        // create connection table and indices
        database.execSQL("CREATE TABLE IF NOT EXISTS connection (connection_id INTEGER PRIMARY KEY, connection_date INTEGER, connection_partner TEXT, connection_intended_for TEXT, connection_direction TEXT, connection_object_type TEXT, connection_object TEXT, connection_contents TEXT, connection_secret TEXT, connection_network_status TEXT, connection_partner_status TEXT, connection_segment TEXT);");
        // connection_date holds milliseconds, which insertConnection, its trust check and
        // deleteConnections all rely on.
        database.execSQL("CREATE INDEX IF NOT EXISTS connection_2 ON connection (connection_partner);");
        database.execSQL("CREATE INDEX IF NOT EXISTS connection_3 ON connection (connection_date);");
        database.execSQL("CREATE INDEX IF NOT EXISTS connection_4 ON connection (connection_intended_for);");
        database.execSQL("CREATE INDEX IF NOT EXISTS connection_5 ON connection (connection_segment);");  // note: for querying by segment

        // create trust table and index
        database.execSQL("CREATE TABLE IF NOT EXISTS trust (trust_id INTEGER PRIMARY KEY, trust_recipient TEXT, trust_hash TEXT);");
        // insertConnection adds trust rows in the same transaction as the received message row
        // that led to them.
        database.execSQL("CREATE INDEX IF NOT EXISTS trust_2 ON trust (trust_recipient);");

        // create interest table and index
        database.execSQL("CREATE TABLE IF NOT EXISTS interest (interest_id INTEGER PRIMARY KEY, interest_keyword TEXT, interest_weight INTEGER DEFAULT 0);");
        database.execSQL("CREATE INDEX IF NOT EXISTS interest_2 ON interest (interest_keyword);");

        // create content table and indices
        database.execSQL("CREATE TABLE IF NOT EXISTS content (content_id INTEGER PRIMARY KEY, content_hash TEXT, content_title TEXT, content_author TEXT, content_birth_date TEXT, content_interests TEXT, content_score INTEGER DEFAULT 0, content_vote INTEGER DEFAULT 0, content_recipe TEXT, content_contents TEXT, content_secret TEXT, content_decrypted INTEGER, content_share_with TEXT);");
        database.execSQL("CREATE INDEX IF NOT EXISTS content_2 ON content (content_hash);");
        database.execSQL("CREATE INDEX IF NOT EXISTS content_3 ON content (content_title);");

        // create content shard table and index
        database.execSQL("CREATE TABLE IF NOT EXISTS content_shard (shard_id INTEGER PRIMARY KEY, content_hash TEXT, shard_index INTEGER, shard_contents TEXT);");
        database.execSQL("CREATE INDEX IF NOT EXISTS content_shard_2 ON content_shard (content_hash, shard_index);");  // note: to avoid full scans; for getting exact shard of content

        // create news_feed table and indices
        database.execSQL("CREATE TABLE IF NOT EXISTS news_feed (news_feed_id INTEGER PRIMARY KEY, news_feed_country TEXT, news_feed_category TEXT, news_feed_title TEXT, news_feed_thumbnail TEXT, news_feed_url TEXT, news_feed_selected INTEGER, news_feed_problem INTEGER);");
        database.execSQL("CREATE INDEX IF NOT EXISTS news_feed_2 ON news_feed (news_feed_title);");
        database.execSQL("CREATE INDEX IF NOT EXISTS news_feed_3 ON news_feed (news_feed_url);");
        database.execSQL("CREATE INDEX IF NOT EXISTS news_feed_4 ON news_feed (news_feed_selected);");

        // create store-forward table
        database.execSQL("CREATE TABLE IF NOT EXISTS store_forward (store_forward_id INTEGER PRIMARY KEY, store_forward_date INTEGER, store_forward_instance_name TEXT, store_forward_text TEXT, store_forward_data TEXT, store_forward_file_id TEXT, store_forward_file_name TEXT, store_forward_file_mime_type TEXT, store_forward_attempts INTEGER);");
        // store_forward_segment rows are tied to store_forward only through the text
        // store_forward_file_id. There is no foreign key, so deleteStoreForwardFile removes both
        // explicitly.
        database.execSQL("CREATE TABLE IF NOT EXISTS store_forward_segment (store_forward_segment_id INTEGER PRIMARY KEY, store_forward_file_id TEXT, store_forward_segment_code TEXT, store_forward_segment_data TEXT);");

        // create server table and index
        database.execSQL("CREATE TABLE IF NOT EXISTS server (server_id INTEGER PRIMARY KEY, server_name TEXT, server_index INTEGER, server_problems TEXT);");
        // server_index holds the position that insertServer assigns, and deleteAllServers keys off
        // it being positive.
        database.execSQL("CREATE INDEX IF NOT EXISTS server_2 ON server (server_index);");

        // create browsing_history table
        database.execSQL("CREATE TABLE IF NOT EXISTS browsing_history (history_id INTEGER PRIMARY KEY, history_url TEXT, history_domain TEXT, history_domain_list TEXT, history_is_green BOOLEAN);");

        // create allowlist table and index
        database.execSQL("CREATE TABLE IF NOT EXISTS allowlist (allowlist_id INTEGER PRIMARY KEY AUTOINCREMENT, allowlist_domain TEXT NOT NULL);");
        // The unique index makes a second insert of the same allowlist domain fail with a
        // constraint error. The adlist index below is not unique and accepts duplicates.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS allowlist_2 ON allowlist (allowlist_domain);");

        // create adlist table and index
        database.execSQL("CREATE TABLE IF NOT EXISTS adlist (adlist_id INTEGER PRIMARY KEY AUTOINCREMENT, adlist_domain TEXT NOT NULL);");
        database.execSQL("CREATE INDEX IF NOT EXISTS adlist_2 ON adlist (adlist_domain);");

        // create blacklist table and index
        database.execSQL("CREATE TABLE IF NOT EXISTS blacklist (blacklist_id INTEGER PRIMARY KEY, blacklist_url TEXT);");
        database.execSQL("CREATE INDEX IF NOT EXISTS blacklist_2 ON blacklist (blacklist_url);");

        // create tldlist table and index
        database.execSQL("CREATE TABLE IF NOT EXISTS tldlist (tldlist_id INTEGER PRIMARY KEY AUTOINCREMENT, tldlist_domain TEXT NOT NULL);");
        // Unique like allowlist, so a repeated domain is rejected. execSQL accepts the statement
        // without a trailing semicolon.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS tldlist_2 ON tldlist (tldlist_domain)");

        // create greenlist table and index
        database.execSQL("CREATE TABLE IF NOT EXISTS greenlist (greenlist_id INTEGER PRIMARY KEY, greenlist_url TEXT, greenlist_title TEXT);");
        database.execSQL("CREATE INDEX IF NOT EXISTS greenlist_2 ON greenlist (greenlist_url);");

        // create bookmark table and index
        database.execSQL("CREATE TABLE IF NOT EXISTS bookmark (bookmark_id INTEGER PRIMARY KEY, bookmark_url TEXT, bookmark_title TEXT);");
        database.execSQL("CREATE INDEX IF NOT EXISTS bookmark_2 ON bookmark (bookmark_url);");
    }

    // method to handle schema and data changes consequent to version upgrade
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // take action depending on deployed version of the database; note: cases fall through in chronological order to run all upgrades
        switch (oldVersion) {

            // SQLiteOpenHelper calls onUpgrade only when the stored version is below 22, and a new
            // file goes to onCreate instead, so oldVersion is 1 through 21 here. Control enters at
            // the stored version and falls through every later case up to the break after case 20.
            // Example: from 19 it recreates server, then store_forward, then runs the common steps
            // below; from 21 only the common steps run.
            case 1:

                // create instance table and indices
                database.execSQL("CREATE TABLE IF NOT EXISTS instance (instance_id INTEGER PRIMARY KEY, instance_name TEXT, instance_birth_date TEXT, instance_alias TEXT, instance_seed TEXT, instance_public_key TEXT, instance_date TEXT, instance_trusted INTEGER, instance_trust_score INTEGER DEFAULT 0, instance_problems TEXT, instance_code TEXT, instance_hash TEXT, instance_group INTEGER);");  // note: only one instance_trust_score field here
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_2 ON instance (instance_name);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_3 ON instance (instance_alias);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_5 ON instance (instance_hash);");  // note: the table created here has no instance_ip_address
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_7 ON instance (instance_date);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_8 ON instance (instance_trusted);");

            // Any upgrade starting at 1 or 2 passes here, then through case 3, which recreates the
            // trigger, and case 4, which drops it again, so the trigger never survives an upgrade.
            case 2:

                // drop old instance table trigger
                database.execSQL("DROP TRIGGER IF EXISTS instance_max;");

            // Repeats the table creation of case 1. IF NOT EXISTS makes it a no-op when the table
            // is already there.
            case 3:

                // create instance table and indices
                database.execSQL("CREATE TABLE IF NOT EXISTS instance (instance_id INTEGER PRIMARY KEY, instance_name TEXT, instance_birth_date TEXT, instance_alias TEXT, instance_seed TEXT, instance_public_key TEXT, instance_date TEXT, instance_trusted INTEGER, instance_trust_score INTEGER DEFAULT 0, instance_problems TEXT, instance_code TEXT, instance_hash TEXT, instance_group INTEGER);");  // note: only one instance_trust_score field here
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_2 ON instance (instance_name);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_3 ON instance (instance_alias);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_5 ON instance (instance_hash);");  // note: the table created here has no instance_ip_address
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_7 ON instance (instance_date);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_8 ON instance (instance_trusted);");

                // create trigger to prevent table from having more than one record of a given alias, deleting the oldest ones as needed
                database.execSQL("CREATE TRIGGER IF NOT EXISTS instance_max AFTER INSERT ON instance " +
                        "WHEN (SELECT count(*) FROM instance WHERE instance_alias = NEW.instance_alias) > 1 " +
                        "BEGIN " +
                        "  DELETE FROM instance WHERE instance_id IN " +
                        "    (SELECT instance_id FROM instance " +
                        "     WHERE instance_alias = NEW.instance_alias " +
                        "     ORDER BY instance_id " +
                        "     LIMIT (select count(*) - 1 from instance " +
                        "            WHERE instance_alias = NEW.instance_alias)); " +
                        "END;");

            // The trigger created above deletes the oldest rows, by instance_id, after any insert
            // that leaves more than one row with the new alias. With ids 4, 7 and 9 sharing an
            // alias, the LIMIT is 2, so ids 4 and 7 go and 9 stays. Falling through to this case
            // drops the trigger again.
            case 4:

                // drop old instance table trigger
                database.execSQL("DROP TRIGGER IF EXISTS instance_max;");

            // Each drop of the instance table, here and in cases 7 and 14, discards all stored
            // instance rows. Any upgrade from version 14 or lower ends with an empty instance
            // table.
            case 5:

                // drop old instance table
                database.execSQL("DROP TABLE IF EXISTS instance;");

                // create instance table and indices
                database.execSQL("CREATE TABLE IF NOT EXISTS instance (instance_id INTEGER PRIMARY KEY, instance_name TEXT, instance_birth_date TEXT, instance_alias TEXT, instance_seed TEXT, instance_public_key TEXT, instance_date TEXT, instance_trusted INTEGER, instance_trust_score INTEGER DEFAULT 0, instance_problems TEXT, instance_code TEXT, instance_hash TEXT, instance_group INTEGER);");  // note: only one instance_trust_score field here
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_2 ON instance (instance_name);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_3 ON instance (instance_alias);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_4 ON instance (instance_hash);");  // note: for lookups
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_7 ON instance (instance_date);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_8 ON instance (instance_trusted);");

            // Dropping connection discards every stored connection row, outstanding secrets
            // included. Upgrades from version 9 or lower do this at least once.
            case 6:

                // drop old connection table
                database.execSQL("DROP TABLE IF EXISTS connection;");

                // create connection table and indices
                database.execSQL("CREATE TABLE IF NOT EXISTS connection (connection_id INTEGER PRIMARY KEY, connection_date INTEGER, connection_partner TEXT, connection_intended_for TEXT, connection_direction TEXT, connection_object_type TEXT, connection_object TEXT, connection_contents TEXT, connection_secret TEXT, connection_network_status TEXT, connection_partner_status TEXT, connection_segment TEXT);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_2 ON connection (connection_partner);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_3 ON connection (connection_date);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_4 ON connection (connection_intended_for);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_5 ON connection (connection_segment);");  // note: for querying by segment

            case 7:

                // drop instance table
                database.execSQL("DROP TABLE IF EXISTS instance;");

                // create instance table and indices
                database.execSQL("CREATE TABLE IF NOT EXISTS instance (instance_id INTEGER PRIMARY KEY, instance_name TEXT, instance_birth_date TEXT, instance_alias TEXT, instance_seed TEXT, instance_public_key TEXT, instance_date TEXT, instance_trusted INTEGER, instance_trust_score INTEGER DEFAULT 0, instance_problems TEXT, instance_code TEXT, instance_hash TEXT, instance_group INTEGER);");  // note: only one instance_trust_score field here
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_2 ON instance (instance_name);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_3 ON instance (instance_alias);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_4 ON instance (instance_hash);");  // note: for lookups
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_5 ON instance (instance_date);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_6 ON instance (instance_trusted);");

                // drop identity table
                database.execSQL("DROP TABLE IF EXISTS identity;");

                // create identity table
                database.execSQL("CREATE TABLE IF NOT EXISTS identity (identity_id INTEGER PRIMARY KEY AUTOINCREMENT, identity_time INTEGER NOT NULL, identity_address TEXT NOT NULL, identity_location TEXT, identity_instance_id TEXT, identity_username TEXT);");

            case 8:

                // drop old connection table
                database.execSQL("DROP TABLE IF EXISTS connection;");

                // create connection table and indices
                database.execSQL("CREATE TABLE IF NOT EXISTS connection (connection_id INTEGER PRIMARY KEY, connection_date INTEGER, connection_partner TEXT, connection_intended_for TEXT, connection_direction TEXT, connection_object_type TEXT, connection_object TEXT, connection_contents TEXT, connection_secret TEXT, connection_network_status TEXT, connection_partner_status TEXT, connection_segment TEXT);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_2 ON connection (connection_partner);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_3 ON connection (connection_date);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_4 ON connection (connection_intended_for);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_5 ON connection (connection_segment);");  // note: for querying by segment

            case 9:

                // drop old connection table
                database.execSQL("DROP TABLE IF EXISTS connection;");

                // create connection table and indices
                database.execSQL("CREATE TABLE IF NOT EXISTS connection (connection_id INTEGER PRIMARY KEY, connection_date INTEGER, connection_partner TEXT, connection_intended_for TEXT, connection_direction TEXT, connection_object_type TEXT, connection_object TEXT, connection_contents TEXT, connection_secret TEXT, connection_network_status TEXT, connection_partner_status TEXT, connection_segment TEXT);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_2 ON connection (connection_partner);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_3 ON connection (connection_date);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_4 ON connection (connection_intended_for);");
                database.execSQL("CREATE INDEX IF NOT EXISTS connection_5 ON connection (connection_segment);");  // note: for querying by segment

            // IF NOT EXISTS leaves an existing store_forward in place, but the next case and the
            // common steps drop and recreate it anyway.
            case 10:

                // create store forward table
                database.execSQL("CREATE TABLE IF NOT EXISTS store_forward (store_forward_id INTEGER PRIMARY KEY, store_forward_date INTEGER, store_forward_instance_name TEXT, store_forward_text TEXT, store_forward_data TEXT, store_forward_file_id TEXT, store_forward_file_name TEXT, store_forward_file_mime_type TEXT, store_forward_attempts INTEGER);");

            case 11:

                // drop old store forward table
                database.execSQL("DROP TABLE IF EXISTS store_forward;");

                // create store forward table
                database.execSQL("CREATE TABLE IF NOT EXISTS store_forward (store_forward_id INTEGER PRIMARY KEY, store_forward_date INTEGER, store_forward_instance_name TEXT, store_forward_text TEXT, store_forward_data TEXT, store_forward_file_id TEXT, store_forward_file_name TEXT, store_forward_file_mime_type TEXT, store_forward_attempts INTEGER);");

            // location is also created in onCreate, and IF NOT EXISTS makes the second attempt
            // harmless.
            case 12:

                // create location table and index
                database.execSQL("CREATE TABLE IF NOT EXISTS location (location_id INTEGER PRIMARY KEY, location_name TEXT, location_latitude REAL, location_longitude REAL, location_friends TEXT, location_notify BOOLEAN);");
                database.execSQL("CREATE INDEX IF NOT EXISTS location_2 ON location (location_name);");

            // Existing identity rows are discarded along with the old table.
            case 13:

                // drop old identity table and create new one
                database.execSQL("DROP TABLE IF EXISTS identity;");
                database.execSQL("CREATE TABLE IF NOT EXISTS identity (identity_id INTEGER PRIMARY KEY AUTOINCREMENT, identity_time INTEGER NOT NULL, identity_address TEXT NOT NULL, identity_location TEXT, identity_instance_id TEXT, identity_username TEXT);");

            case 14:

                // drop instance table and create new table and indices
                database.execSQL("DROP TABLE IF EXISTS instance;");
                database.execSQL("CREATE TABLE IF NOT EXISTS instance (instance_id INTEGER PRIMARY KEY, instance_name TEXT, instance_birth_date TEXT, instance_alias TEXT, instance_seed TEXT, instance_public_key TEXT, instance_date TEXT, instance_trusted INTEGER, instance_trust_score INTEGER DEFAULT 0, instance_problems TEXT, instance_code TEXT, instance_hash TEXT, instance_group INTEGER);");  // note: only one instance_trust_score field here
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_2 ON instance (instance_name);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_3 ON instance (instance_alias);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_4 ON instance (instance_hash);");
                // On this path instance_5 indexes instance_group and instance_6 indexes
                // instance_trusted. The closing onCreate call then adds instance_7 and instance_8,
                // so after this path instance_trusted carries two indexes.
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_5 ON instance (instance_group);");
                database.execSQL("CREATE INDEX IF NOT EXISTS instance_6 ON instance (instance_trusted);");
                // versions 15 to 17 kept the previous public key, which case 17 drops
                database.execSQL("ALTER TABLE instance ADD COLUMN instance_previous_public_key TEXT;");

            // store_forward is dropped and recreated in several cases and again after the switch,
            // so its queued rows never survive an upgrade from any version.
            case 15:

                // drop old store forward table and create new one
                database.execSQL("DROP TABLE IF EXISTS store_forward;");
                database.execSQL("CREATE TABLE IF NOT EXISTS store_forward (store_forward_id INTEGER PRIMARY KEY, store_forward_date INTEGER, store_forward_instance_name TEXT, store_forward_text TEXT, store_forward_data TEXT, store_forward_file_id TEXT, store_forward_file_name TEXT, store_forward_file_mime_type TEXT, store_forward_attempts INTEGER);");

            case 16:

                // drop old store forward table and create new one
                database.execSQL("DROP TABLE IF EXISTS store_forward;");
                database.execSQL("CREATE TABLE IF NOT EXISTS store_forward (store_forward_id INTEGER PRIMARY KEY, store_forward_date INTEGER, store_forward_instance_name TEXT, store_forward_text TEXT, store_forward_data TEXT, store_forward_file_id TEXT, store_forward_file_name TEXT, store_forward_file_mime_type TEXT, store_forward_attempts INTEGER);");

            // Paths from 14 or lower reach this case having just added the column in case 14, so
            // the add and the drop cancel out. Entering at 18 or later skips both.
            case 17:

                // delete old instance database column, and delete and recreate store-forward table
                database.execSQL("ALTER TABLE instance DROP COLUMN instance_previous_public_key");
                database.execSQL("DROP TABLE IF EXISTS store_forward;");
                database.execSQL("CREATE TABLE IF NOT EXISTS store_forward (store_forward_id INTEGER PRIMARY KEY, store_forward_date INTEGER, store_forward_instance_name TEXT, store_forward_text TEXT, store_forward_data TEXT, store_forward_file_id TEXT, store_forward_file_name TEXT, store_forward_file_mime_type TEXT, store_forward_attempts INTEGER);");

            case 18:

                // drop old store forward table and create new one
                database.execSQL("DROP TABLE IF EXISTS store_forward;");
                database.execSQL("CREATE TABLE IF NOT EXISTS store_forward (store_forward_id INTEGER PRIMARY KEY, store_forward_date INTEGER, store_forward_instance_name TEXT, store_forward_text TEXT, store_forward_data TEXT, store_forward_file_id TEXT, store_forward_file_name TEXT, store_forward_file_mime_type TEXT, store_forward_attempts INTEGER);");

            // Stored servers are discarded. Later insertServer calls number them again from 1,
            // since the count of positive indexes starts at zero.
            case 19:

                // recreate server table and index
                database.execSQL("DROP TABLE IF EXISTS server;");
                database.execSQL("CREATE TABLE IF NOT EXISTS server (server_id INTEGER PRIMARY KEY, server_name TEXT, server_index INTEGER, server_problems TEXT);");
                database.execSQL("CREATE INDEX IF NOT EXISTS server_2 ON server (server_index);");

            case 20:

                // drop old store forward table and create new one
                database.execSQL("DROP TABLE IF EXISTS store_forward;");
                database.execSQL("CREATE TABLE IF NOT EXISTS store_forward (store_forward_id INTEGER PRIMARY KEY, store_forward_date INTEGER, store_forward_instance_name TEXT, store_forward_text TEXT, store_forward_data TEXT, store_forward_file_id TEXT, store_forward_file_name TEXT, store_forward_file_mime_type TEXT, store_forward_attempts INTEGER);");
                // This break ends the fall-through chain, and entries at cases 1 to 20 all arrive
                // here.
                break;

            // A version-21 database needs only the common steps after the switch.
            case 21:

                // nothing specific; common steps follow
                break;

            // Reached only for a version outside 1 to 21. The exception leaves onUpgrade before
            // the common steps, and the helper's surrounding transaction is rolled back, so the
            // stored version stays unchanged and opening the database fails.
            default:

                // throw exception
                throw new IllegalStateException("onUpgrade - unknown old version " + oldVersion);
        }

        // recreate store forward table, create store forward segment table, and create any missing tables
        database.execSQL("DROP TABLE IF EXISTS store_forward;");
        // Runs for every upgrade, so store_forward always comes back empty. store_forward_segment
        // keeps its rows if it already existed.
        database.execSQL("CREATE TABLE IF NOT EXISTS store_forward (store_forward_id INTEGER PRIMARY KEY, store_forward_date INTEGER, store_forward_instance_name TEXT, store_forward_text TEXT, store_forward_data TEXT, store_forward_file_id TEXT, store_forward_file_name TEXT, store_forward_file_mime_type TEXT, store_forward_attempts INTEGER);");
        database.execSQL("CREATE TABLE IF NOT EXISTS store_forward_segment (store_forward_segment_id INTEGER PRIMARY KEY, store_forward_file_id TEXT, store_forward_segment_code TEXT, store_forward_segment_data TEXT);");
        // onCreate adds any table or index introduced since the stored version, and its IF NOT
        // EXISTS clauses skip what the steps above already built.
        onCreate(database);
    }

    // method to return last URL outside domain lists 'A' and 'B' from browsing_history table
    String getLastUrl() {
        // selectValue has no order parameter, so ORDER BY and LIMIT travel inside the where
        // string. Rows whose history_domain_list is NULL are skipped too, because NULL != 'B' is
        // not true. Returns null when no row qualifies.
        String lastUrl = selectValue("history_url", "browsing_history", "history_domain_list != 'B' AND history_domain_list != 'A' ORDER BY history_id DESC LIMIT 1");
        Log.e("DatabaseHelper", "getLastUrl - " + lastUrl);
        return lastUrl;
    }

    // method to return rows of given columns from given table with optional where, group by and order by clauses, or null if exception; whereArgs fill any ? in whereSpec
    public ArrayList<ArrayList<String>> query(String columnNames, String tableName, String whereSpec, String groupBy, String orderBy, String... whereArgs) {

        // whereArgs are bound to the ? marks in order. An empty varargs array binds nothing.
        lock.readLock().lock();
        ArrayList<ArrayList<String>> result = new ArrayList<>();

        // if given, build where clause; read database and build query string
        String querySpec = "SELECT " + columnNames + " FROM " + tableName;
        if (whereSpec != null) {
            querySpec = querySpec + " WHERE " + whereSpec;
        }

        // if present, build group by clause
        if (groupBy != null) {
            querySpec = querySpec + " GROUP BY " + groupBy;
        }

        // if present, build order by clause
        if (orderBy != null) {
            querySpec = querySpec + " ORDER BY " + orderBy;
        }
        querySpec = querySpec + ";";

        // execute query and return value
        try {
            // Every column is read with getString, so numbers come back as their decimal text and
            // NULL comes back as null in the row list.
            Cursor cursor = getReadableDatabase().rawQuery(querySpec, whereArgs);  // read-only
            // No rows gives an empty list, which callers can tell apart from the null returned on
            // SQLException.
            if (cursor.moveToFirst()) {
                do {
                    ArrayList<String> arrayList = new ArrayList<>();
                    // Index i follows the column order of columnNames. The column count is fixed
                    // for the cursor, so rechecking it each pass changes nothing.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        arrayList.add(i, cursor.getString(i));
                    }
                    result.add(arrayList);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException exception) {
            exception.printStackTrace();
            return null;
        } finally {
            lock.readLock().unlock();
        }
        return result;
    }

    // method to select first column of first row from given table with given where clause, which may be null; null if none
    public String selectValue (String columnNames, String tableName, String whereSpec) {

        // initialize return value, read database and build query string
        lock.readLock().lock();
        // Null stands for three cases alike: no matching row, a NULL in the first column, or a
        // failed query, whose exception is only printed.
        String returnValue = null;
        String querySpec = "SELECT " + columnNames + " FROM " + tableName;

        // if given, build where clause
        if (whereSpec != null) {
            querySpec = querySpec + " WHERE " + whereSpec;
        }
        querySpec = querySpec + ";";

        // execute query and return value
        try {
            Cursor cursor = getReadableDatabase().rawQuery(querySpec, null);  // read-only
            if (cursor.moveToFirst()) {
                // Only column 0 of the first row is read, so extra names in columnNames and any
                // later rows are ignored. Ordering placed in whereSpec decides which row comes
                // first.
                returnValue = cursor.getString(0);
            }
            cursor.close();
        } catch (SQLException exception) {
            exception.printStackTrace();
        } finally {
            lock.readLock().unlock();
        }
        return returnValue;
    }

    // method to insert row in bookmark table
    String insertBookmark(String url, String title) {

        // execute sql statement
        ArrayList<String> list = new ArrayList<>();
        // The url may be null and is then stored as the text null, but the title goes through
        // replaceAll and must not be null.
        list.add("INSERT INTO bookmark (bookmark_url, bookmark_title) VALUES " +
                "('" +escapeQuotes(url)+"', '" +title.replaceAll("'", "''")+ "');");
        return executeInTransaction(list);
    }

    // method to insert row into connection table
    String insertConnection (String date, String partner, String intendedFor, String direction, String objectType, String object, String contents, String connectionSecret, String connectionSegment, String networkStatus, String partnerStatus) {

        // set date as given date or current time, if null
        String connectionDate;
        // A date given by the caller is stored as is, and is expected in milliseconds, since
        // deleteConnections and the trust check below compare it with millisecond values.
        if ( date != null) {
            connectionDate  = date;
        } else {
            connectionDate = String.valueOf(System.currentTimeMillis());
        }

        // write record to connection table, recording locally the direction of traffic and its details
        ArrayList<String> list = new ArrayList<>();
        // Every field except the date, secret and segment goes through replaceAll and must be
        // non-null. A null secret or segment becomes the text null. The row is only queued here
        // and is written by executeInTransaction at the end.
        list.add("INSERT INTO connection (connection_date, connection_partner, connection_intended_for, connection_direction, connection_object_type, connection_object, connection_contents, connection_secret, connection_network_status, connection_partner_status, connection_segment)" +
                " VALUES ('" + escapeQuotes(connectionDate) +"', '" +partner.replaceAll("'", "''")+ "', '" +intendedFor.replaceAll("'", "''")+
                 "', '" + direction.replaceAll("'", "''") + "', '" + objectType.replaceAll("'", "''") + "', '" + object.replaceAll("'", "''") +
                 "', '" + contents.replaceAll("'", "''") + "', '" +escapeQuotes(connectionSecret)+  "', '" + networkStatus.replaceAll("'", "''") +
                  "', '" +partnerStatus.replaceAll("'", "''")+ "', '" +escapeQuotes(connectionSegment)+ "');");

        // for incoming messages, check for trust opportunity
        if (direction.equals("received from") && objectType.equals("Message")) {

            // set cutoff timestamp, recall latest such messages, and log result
            String cutoffTimestamp = String.valueOf(System.currentTimeMillis() - ttlMillis);  // note: milliseconds, as connection_date
            // Both lookups run before the new row is written, so latestReceived is this partner's
            // previous received message, not the one being recorded. Each selectValue takes and
            // releases the read lock on its own, which has to happen before executeInTransaction
            // takes the write lock, because the read lock cannot be upgraded.
            String latestReceived = selectValue("connection_date", "connection", "connection_direction = 'received from' AND connection_object_type = 'Message' AND connection_partner = '" + escapeQuotes(partner) + "' ORDER BY connection_id DESC LIMIT 1");
            String latestSent = selectValue("connection_date", "connection", "connection_direction = 'sent to' AND connection_object_type = 'Message' AND connection_partner = '" + escapeQuotes(partner) + "' ORDER BY connection_id DESC LIMIT 1");
            Log.d("DatabaseHelper", "cutoffDate = " + cutoffTimestamp + " / lastReceivedDate = " + latestReceived + " / lastSentDate = " + latestSent);

            // if have sent message recently, and have not received since then, record trust opportunity using date as salt
            if (                     latestSent != null &&
                    (latestSent.compareTo(cutoffTimestamp) > 0) &&  // note: last sent should be later than TTL cutoff
                    (latestReceived == null || latestReceived.compareTo(latestSent) < 0)) {  // note: last received should be before last sent
                // Worked case with now at 9,000,000 ms: the cutoff is 5,400,000, a last sent date
                // of 8,000,000 is later, and a last received date of 7,000,000 is earlier, so a
                // trust row is queued. These comparisons are between strings, which agree with
                // numeric order while both sides have the same number of digits.
                String trustHash = Utility.bytesToHex(Crypto.generateHash(connectionDate + partner + MainActivity.instanceId));
                // The hash input joins the connection date, the partner and the local instanceId
                // with no separator. The trust row is queued after the connection insert, so both
                // commit or neither does, and its recipient is the local instanceId.
                list.add("INSERT INTO trust (trust_recipient, trust_hash) VALUES ('" + escapeQuotes(MainActivity.instanceId) + "', '" + trustHash + "');");
            }
        }

        // return result
        return executeInTransaction(list);
    }

    // method to insert row in greenlist table
    String insertGreenlist(String url, String title) {

        // execute sql statement
        ArrayList<String> list = new ArrayList<>();
        // The url may be null and is then stored as the text null; the title must be non-null for
        // replaceAll.
        list.add("INSERT INTO greenlist (greenlist_url, greenlist_title) VALUES " +
                "('" +escapeQuotes(url)+"', '" +title.replaceAll("'", "''")+ "');");
        return executeInTransaction(list);
    }

    // method to insert row in browsing_history table
    String insertBrowsingHistory(String url, String domain, String domainlist, boolean isGreen) {

        // execute sql statement
        ArrayList<String> list = new ArrayList<>();
        // The url goes through replaceAll and must be non-null. A null domain or domain list is
        // stored as the text null, which getLastUrl's filter does not exclude.
        list.add("INSERT INTO browsing_history (history_url, history_domain, history_domain_list, history_is_green) VALUES " +
                "('" +url.replaceAll("'", "''")+ "', '" +escapeQuotes(domain)+ "', '" +escapeQuotes(domainlist)+ "', " +(isGreen?"1":"0")+ ");");  // note: converts boolean to integer
        return executeInTransaction(list);
    }

    // method to insert row in identity table
    String insertIdentity (String address, String location) {

        // set time in seconds, write identity to database, and return result
        Log.d("DatabaseHelper", "insertIdentity - instanceId = " + MainActivity.instanceId + " / username = " + MainActivity.username + " / address = " + address + " / location = " + location);
        // Seconds, unlike the millisecond dates used for connection and store_forward rows.
        long seconds = System.currentTimeMillis()/1000L;
        ArrayList<String> list = new ArrayList<>();
        // The instance id and username are read from MainActivity at call time. The location must
        // be non-null, while a null address becomes the text null.
        list.add("INSERT INTO identity (identity_time, identity_address, identity_location, identity_instance_id, identity_username) VALUES " +
                "(" +seconds+ ", '" +escapeQuotes(address)+ "', '" +location.replaceAll("'", "''")+ "', '" +escapeQuotes(MainActivity.instanceId)+ "', '" +escapeQuotes(MainActivity.username)+ "');");
        return executeInTransaction(list);
    }

    // method to insert row in instance table
    String insertInstance(String communityName, String communityBirthDate, String assignedCommunityAlias, boolean instanceGroup, boolean instanceTrusted, String instanceHash) {

        // log values
        Log.d("DatabaseHelper", "insertInstance - name = " +communityName+ " / birthDate = " +communityBirthDate+ " / alias = " +assignedCommunityAlias+ " / group = " +instanceGroup+ " / trusted = " +instanceTrusted);

        // set alias to given alias or suffix of instance name, then write instance record and return result
        ArrayList<String> list = new ArrayList<>();
        // With no alias given, the default is Partner_ plus the last three characters of the name,
        // so Harbor123 gives Partner_123. A name shorter than three characters makes substring
        // throw StringIndexOutOfBoundsException before anything is written, and a null name throws
        // NullPointerException.
        String statement = "INSERT INTO instance (instance_name, instance_birth_date, instance_alias, instance_group, instance_seed, instance_date, instance_trusted, instance_trust_score, instance_problems, instance_hash) VALUES ('" +
                communityName.replaceAll("'", "''") + "', '" +escapeQuotes(communityBirthDate)+ "', '" +
                (assignedCommunityAlias != null ? assignedCommunityAlias.replaceAll("'", "''") : "Partner_" + communityName.substring(communityName.length() - 3).replaceAll("'", "''")) +
                "', " +(instanceGroup ? 1 : 0)+ ", '" +MainActivity.appName+ "', '" +dateFormat.format(new Date(System.currentTimeMillis()))+ "', " + (instanceTrusted ? 1 : 0) + ", 0, '" + "Unverified" + "', '" + escapeQuotes(instanceHash) + "');";
        // New rows start with trust score 0, problems set to Unverified, instance_seed set to
        // MainActivity.appName, and instance_date formatted from the current time. Nothing here
        // stops a second row with the same alias, and the updates and deletes by alias then act on
        // all such rows.
        list.add(statement);
        return executeInTransaction(list);
    }

    // method to insert server database record
    String insertServer(String serverName) {

        // check if already present, and if so return blank, then insert record and return result
        Log.d("DatabaseHelper", "insertServer - serverName = " + serverName);
        // Duplicates are checked by exact name. An existing name returns an empty string, which is
        // neither "OK" nor an error message.
        String selectClause = "server_name = '" + escapeQuotes(serverName) + "'";
        if (countRows("server_id", "server", selectClause) > 0) {
            return "";
        } else {

            // set index to one more than count of servers with positive index
            int seqNum = countRows("server_id", "server", "server_index > 0") + 1;

            // build sql statement, insert into table and return result
            ArrayList<String> list = new ArrayList<>();
            list.add("INSERT INTO server (server_name, server_index, server_problems) VALUES " +
                    "('" + serverName.replaceAll("'", "''") + "', " + seqNum + ", '');");
            return executeInTransaction(list);
        }
    }

    // method to insert row in store_forward table
    String insertStoreForward(String instanceName, String text, String data, String fileId, String fileName, String mimeType) {

        // build statement, insert in database, and return result
        Log.d("DatabaseHelper", "insertStoreForward");
        // A millisecond timestamp, the unit that deleteStoreForwardByAge compares against.
        long millis = System.currentTimeMillis();
        ArrayList<String> list = new ArrayList<>();
        // Attempts start at 0, and updateStoreForwardAttempts later overwrites the count. All six
        // text arguments go through replaceAll and must be non-null.
        list.add("INSERT INTO store_forward (store_forward_date, store_forward_instance_name, store_forward_text, store_forward_data, store_forward_file_id, store_forward_file_name, store_forward_file_mime_type, store_forward_attempts) VALUES " +
                "(" +millis+ ", '" +instanceName.replaceAll("'", "''")+ "', '" +text.replaceAll("'", "''")+ "', '" +data.replaceAll("'", "''")+
                "', '" +fileId.replaceAll("'", "''")+ "', '" +fileName.replaceAll("'", "''")+ "', '" +mimeType.replaceAll("'", "''")+ "', 0" +");");
        return executeInTransaction(list);
    }
}
