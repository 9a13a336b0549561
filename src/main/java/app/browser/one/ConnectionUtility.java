/*
 * Static helpers for connections. They keep a shared selection of Friend targets, turn
 * ConnectionDatabase rows into ConnectionItem objects, create two key pairs (own and relay) on
 * first use and store them in the default SharedPreferences, and build the encrypted query
 * parameters sent with a connection. showConnections opens the maintenance dialog. Its spinners
 * write filter and order clauses into static MainActivity fields and then call loadConnections,
 * which joins those fields into one condition and refreshes the adapter and the count in the
 * title. The key getters create keys when they are missing, so they can be called in any order.
 */
package app.browser.one;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public abstract class ConnectionUtility {

    /**
     * The pattern gives the day, then the literal text " at ", then a 12-hour time with seconds
     * and an AM/PM marker in the default locale. It is one shared SimpleDateFormat instance, so it
     * must not be used from several threads at once.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' at 'h:mm:ss a", Locale.getDefault());
    static ArrayList connectionCache = new ArrayList();
    /**
     * Friend targets. Entries are appended without a duplicate check, and only clearSelection and
     * loadTrustedTargets empty the list.
     */
    static ArrayList selection = new ArrayList();
    /**
     * The last single Friend passed to addSelection; group selections leave it unchanged.
     */
    static Friend lastSelection;

    /**
     * A group's instanceName holds member instance names separated by commas. Each name is looked
     * up in the adapter of the fragment at index 0, and the first Friend whose instanceName
     * matches exactly is added. For "a,b" with both present, two Friends are added; a name with no
     * match adds nothing. Names are not trimmed, so "a, b" looks for " b".
     */
    static void addSelection(Context appContext, Friend connectionSelection) {
        if (connectionSelection.isGroup()) {
            MainActivity.InstanceFragment fragment = (MainActivity.InstanceFragment) MainActivity.getFragment(appContext, 0);
            String[] selectionValues = connectionSelection.instanceName.split(",");
            for (String value : selectionValues) {
                for (int j = 0; j < fragment.adapter.getCount(); j++) {
                    Friend friend = fragment.adapter.getItem(j);
                    if (friend != null) {
                        if (friend.instanceName.equals(value)) {
                            selection.add(friend);
                            // The break stops at the first match, so each name adds at most one
                            // Friend even if the adapter lists that name twice.
                            break;
                        }
                    }
                }
            }
        } else {
            lastSelection = connectionSelection;
            selection.add(connectionSelection);
        }
    }

    static void clearSelection() {
        selection.clear();
    }

    // fills the target list with the trusted friends of the instance list
    static void loadTrustedTargets() {
        // The fragment is found through the context of the static MainActivity.webView, so that
        // view must exist before this is called.
        MainActivity.InstanceFragment fragment = (MainActivity.InstanceFragment) MainActivity.getFragment(MainActivity.webView.getContext(), 0);
        // Clearing first makes the selection exactly the trusted Friends, replacing any earlier
        // choice.
        clearSelection();
        for (int j = 0; j < fragment.adapter.getCount(); j++) {
            Friend friend = fragment.adapter.getItem(j);
            if (friend != null && friend.isTrusted()) {
                selection.add(friend);
            }
        }
    }

    static ArrayList loadConnections(Context appContext) {
        ConnectionDatabase d = ConnectionDatabase.getInstance(appContext);
        // Starts from the handshake clause and joins each non-empty clause with " AND ". For
        // example, "connection_object_type != 'Hello'" plus the type clause
        // "connection_object_type = 'File'" gives "connection_object_type != 'Hello' AND
        // connection_object_type = 'File'". When all three clauses are empty, the query gets null
        // instead of an empty string.
        String filter = MainActivity.handshakeFilterClause;
        if (!MainActivity.instanceFilterClause.equals("")) {
            filter += (filter.equals("")) ? "" : " AND ";
            filter += MainActivity.instanceFilterClause;
        }
        if (!MainActivity.typeFilterClause.equals("")) {
            filter += (filter.equals("")) ? "" : " AND ";
            filter += MainActivity.typeFilterClause;
        }
        // The left join keeps connections whose partner has no instance row; their alias comes
        // back null. Rows are ordered by MainActivity.connectionOrder, which the order spinner
        // changes.
        ArrayList rows = d.query("connection_id, connection_date, connection_partner, instance_alias, connection_intended_for, connection_direction, connection_object_type, connection_object, connection_network_status, connection_partner_status", "connection LEFT JOIN instance ON connection_partner = instance_name", (filter.equals("")) ? null : filter, "connection_id, connection_date, connection_partner, instance_alias, connection_intended_for, connection_direction, connection_object_type, connection_object, connection_network_status, connection_partner_status", MainActivity.connectionOrder);
        ArrayList result = new ArrayList();
        for (Object o : rows) {
            ArrayList row = (ArrayList) o;
            // Column indexes follow the select list: 0 id, 1 date, 2 partner, 3 alias, then
            // intended-for, direction, object type, object, network status and partner status.
            // Without an alias, the display name is the first 16 characters of the partner name
            // plus " . . .". This needs a partner name at least 16 characters long.
            ConnectionItem connectionItem = new ConnectionItem((String) row.get(0), (String) row.get(1), ((row.get(3) == null) ? ((String) row.get(2)).substring(0, 16) + " . . ." : (String) row.get(3)), (String) row.get(4), (String) row.get(5), (String) row.get(6), (String) row.get(7), (String) row.get(8), (String) row.get(9));
            result.add(connectionItem);
        }
        // Keeps the shared count in step with the loaded list; the dialog title shows this count.
        MainActivity.connectionCount = result.size();
        return result;
    }

    static void generateKeys(Context appContext) {
        Log.d("ConnectionUtility", "generateKeys");
        // If generation returns null, nothing is stored and the getters below return null.
        KeyPair keyPair = Crypto.generateKeyPair();
        if (keyPair != null) {
            String publicKey = Crypto.getPublicKeyAsString(keyPair);
            Log.d("ConnectionUtility", "generateKeys - publicKey.length() = " + publicKey.length());
            String privateKey = Crypto.getPrivateKeyAsString(keyPair);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // Both halves come from the same pair, so the stored public and private keys belong
            // together. apply() writes to disk in the background but updates the in-memory
            // preferences at once, which is why the getters can read the new values right after
            // calling this.
            prefs.edit().putString("publicKey", publicKey).apply();
            prefs.edit().putString("privateKey", privateKey).apply();
        }
    }

    /**
     * Works like generateKeys, but for a separate relay pair under its own preference keys, so
     * creating one pair never touches the other.
     */
    static void generateRelayKeys(Context appContext) {
        Log.d("ConnectionUtility", "generateRelayKeys");
        KeyPair keyPair = Crypto.generateKeyPair();
        if (keyPair != null) {
            String myRelayPublicKey = Crypto.getPublicKeyAsString(keyPair);
            String myRelayPrivateKey = Crypto.getPrivateKeyAsString(keyPair);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            prefs.edit().putString("relayPublicKey", myRelayPublicKey).apply();
            prefs.edit().putString("relayPrivateKey", myRelayPrivateKey).apply();
        }
    }

    static String getInstanceHash(String instanceName) {
        // Returns the hash of the instance name as a hex string.
        String hash = Utility.bytesToHex(Crypto.generateHash(instanceName));
        Log.d("ConnectionUtility", "getInstanceHash - code = " + instanceName + " / hash = " + hash);
        return hash;
    }

    /**
     * Creates keys on the first request. Since generateKeys stores both halves, a later
     * getPublicKey finds its value already there, and the reverse also holds.
     */
    static String getPrivateKey(Context appContext) {
        Log.d("ConnectionUtility", "getPrivateKey");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String privateKey = prefs.getString("privateKey", null);
        if (privateKey == null) {
            generateKeys(appContext);
            privateKey = prefs.getString("privateKey", null);
        }
        return privateKey;
    }

    static String getPublicKey(Context appContext) {
        Log.d("ConnectionUtility", "getPublicKey");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String publicKey = prefs.getString("publicKey", null);
        if (publicKey == null) {
            generateKeys(appContext);
            publicKey = prefs.getString("publicKey", null);
        }
        return publicKey;
    }

    /**
     * Returns the relay public key and creates the relay pair on first use, the same way
     * getPrivateKey does for the main pair.
     */
    static String getRelayKey(Context appContext) {
        Log.d("ConnectionUtility", "getRelayKey");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String relayKey = prefs.getString("relayPublicKey", null);
        if (relayKey == null) {
            generateRelayKeys(appContext);
            relayKey = prefs.getString("relayPublicKey", null);
        }
        return relayKey;
    }

    static String getRelayPrivateKey(Context appContext) {
        Log.d("ConnectionUtility", "getRelayPrivateKey");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String relayPrivateKey = prefs.getString("relayPrivateKey", null);
        if (relayPrivateKey == null) {
            generateRelayKeys(appContext);
            relayPrivateKey = prefs.getString("relayPrivateKey", null);
        }
        return relayPrivateKey;
    }

    static String getTimeCode(long timestamp) {
        Log.d("ConnectionUtility", "getTimeCode - timestamp = " + timestamp);
        // The timestamp is cut to whole seconds before hashing, so every moment within one second
        // gets the same code. For example, 1234567 ms and 1234999 ms both hash the string "1234".
        return Utility.bytesToHex(Crypto.generateHash(String.valueOf((int) (timestamp / 1000))));
    }

    /**
     * appContext must be an Activity, because it is cast to one to find the root view for the
     * snackbar.
     */
    public static void showConnections(final Context appContext) {
        ConnectionDatabase d = ConnectionDatabase.getInstance(appContext);
        View rootView = ((Activity) appContext).findViewById(R.id.main_content);
        // Outstanding connections are deleted before the query, so neither the list nor the count
        // includes them.
        d.deleteOutstandingConnections();
        // Each opening resets the order to newest first. The filter clauses in MainActivity are
        // not reset here, but the initial query below always uses its own fixed filter that
        // excludes "Hello" rows.
        MainActivity.connectionOrder = "connection_date DESC";
        final ArrayList connectionItems = new ArrayList();
        ArrayList connectionRows = d.query("connection_id, connection_date, connection_partner, instance_alias, connection_intended_for, connection_direction, connection_object_type, connection_object, connection_network_status, connection_partner_status", "connection LEFT JOIN instance ON connection_partner = instance_name", "connection_object_type != 'Hello'", "connection_id, connection_date, connection_partner, instance_alias, connection_intended_for, connection_direction, connection_object_type, connection_object, connection_network_status, connection_partner_status", MainActivity.connectionOrder);
        // A null or empty result goes straight to the snackbar, and connectionCount is not updated
        // in that case.
        if (connectionRows != null && connectionRows.size() > 0) {
            for (Object o : connectionRows) {
                ArrayList row = (ArrayList) o;
                try {
                    // The date is parsed only to check it; the parsed number is discarded.
                    Long.parseLong((String) row.get(1));
                    ConnectionItem connectionItem = new ConnectionItem((String) row.get(0), (String) row.get(1), ((row.get(3) == null) ? ((String) row.get(2)).substring(0, 16) + " . . ." : (String) row.get(3)), (String) row.get(4), (String) row.get(5), (String) row.get(6), (String) row.get(7), (String) row.get(8), (String) row.get(9));
                    connectionItems.add(connectionItem);
                } catch (NumberFormatException e) {
                    // Connections whose date is not a number are removed
                    d.deleteConnection((String) row.get(0));
                }
            }
            MainActivity.connectionCount = connectionItems.size();
            if (connectionRows.size() != 0) {
                LayoutInflater inflater = LayoutInflater.from(appContext);
                final View dialogView = inflater.inflate(R.layout.dialog_connections, null);
                final Spinner connectionInstanceFilter = dialogView.findViewById(R.id.connectionInstanceFilter);
                Spinner connectionTypeFilter = dialogView.findViewById(R.id.connectionTypeFilter);
                Spinner connectionHandshakeFilter = dialogView.findViewById(R.id.connectionHandshakeFilter);
                Spinner connectionOrderFilter = dialogView.findViewById(R.id.connectionOrderFilter);
                ListView connectionsList = dialogView.findViewById(R.id.connections);
                ArrayList instanceSpinnerItems = new ArrayList();
                // The first entry of each spinner is an "all" or default label. The listeners test
                // for it to clear their clause instead of filtering on it.
                instanceSpinnerItems.add(MainActivity.allInstancesLabel);
                // The instance filter lists instance aliases in alphabetical order.
                ArrayList instanceRows = d.query("instance_alias", "instance", null, "instance_alias", "instance_alias");
                for (Object o : instanceRows) {
                    ArrayList row = (ArrayList) o;
                    instanceSpinnerItems.add((String) row.get(0));
                }
                connectionInstanceFilter.setAdapter(new ArrayAdapter(Utility.getActivity(appContext), R.layout.spinner_item, instanceSpinnerItems));
                ArrayList typeSpinnerItems = new ArrayList();
                typeSpinnerItems.add(MainActivity.allTypesLabel);
                // These labels are also used as stored values: the type listener copies the chosen
                // text into its SQL clause, so they must match connection_object_type exactly.
                typeSpinnerItems.add("Message");
                typeSpinnerItems.add("Page request");
                typeSpinnerItems.add("File");
                typeSpinnerItems.add("Hello");
                connectionTypeFilter.setAdapter(new ArrayAdapter(Utility.getActivity(appContext), R.layout.spinner_item, typeSpinnerItems));
                ArrayList handshakeSpinnerItems = new ArrayList();
                handshakeSpinnerItems.add(MainActivity.excludeHelloLabel);
                handshakeSpinnerItems.add(MainActivity.includeHelloLabel);
                handshakeSpinnerItems.add(MainActivity.onlyHelloLabel);
                connectionHandshakeFilter.setAdapter(new ArrayAdapter(Utility.getActivity(appContext), R.layout.spinner_item, handshakeSpinnerItems));
                ArrayList orderSpinnerItems = new ArrayList();
                orderSpinnerItems.add(MainActivity.orderByDateLabel);
                orderSpinnerItems.add(MainActivity.orderByInstanceLabel);
                connectionOrderFilter.setAdapter(new ArrayAdapter(Utility.getActivity(appContext), R.layout.spinner_item, orderSpinnerItems));
                // The wrapper supplies a Holo light dialog theme, while the builder asks for a
                // full-screen Material light theme.
                ContextThemeWrapper cw = new ContextThemeWrapper(appContext, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(cw, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
                dialogBuilder.setTitle(appContext.getString(R.string.dialog_title_maintain_connections, MainActivity.connectionCount)).setView(dialogView).setNeutralButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing
                    }
                });
                // The dialog is created here but shown only after every listener is attached,
                // because the listeners capture it to update its title.
                final AlertDialog connectionsDialog = dialogBuilder.create();
                // connectionItems becomes the adapter's list. The filter listeners clear and
                // refill this adapter, and DeleteRunnable removes items from it after a delete.
                final ConnectionAdapter connectionsAdapter = new ConnectionAdapter(appContext, R.layout.fragment_connection_row, connectionItems);
                connectionsList.setAdapter(connectionsAdapter);
                connectionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                        ConnectionDatabase d = ConnectionDatabase.getInstance(v.getContext());
                        ConnectionItem connectionItem = (ConnectionItem) a.getItemAtPosition(i);
                        String secret = d.selectValue("connection_secret", "connection", "connection_id = " + connectionItem.id);
                        // Builds an HTML detail page. The partner name, object, intended-for value
                        // and both statuses go through htmlEncode; the date, direction and type
                        // are inserted as they are.
                        String page = "<h4>" + Utility.formatDate(connectionItem.date, null, dateFormat, true) + "</h4>";
                        page += connectionItem.direction + " " + connectionItem.objectType + "<br>";
                        page += TextUtils.htmlEncode(String.valueOf(connectionItem.partnerName));
                        page += "<h4><div style='width:80%;word-wrap:break-word;display:inline-block'>" + TextUtils.htmlEncode(String.valueOf(connectionItem.object)) + "</div></h4>";
                        // An empty intendedFor adds no section. If it equals this device's
                        // instanceName, the connection is shown as relayed here; otherwise only
                        // its first 20 characters are shown, which needs at least 20 characters.
                        if (!connectionItem.intendedFor.equals("")) {
                            page += "<hr>";
                            if (connectionItem.intendedFor.equals(MainActivity.instanceName)) {
                                page += "Relayed to this device<br>";
                            } else {
                                page += "Intended for<br>";
                                page += TextUtils.htmlEncode(connectionItem.intendedFor.substring(0, 20)) + " . . .<br>";
                            }
                        }
                        page += "<hr><br>";
                        page += "<h4>Network Status</h4>";
                        page += TextUtils.htmlEncode(String.valueOf(connectionItem.networkStatus)) + "<br>";
                        page += TextUtils.htmlEncode(String.valueOf(connectionItem.partnerStatus)) + "<br><br>";
                        String messageHeader = appContext.getString(R.string.dialog_title_connection);
                        Utility.showMessageDialog(v.getContext(), false, messageHeader, Utility.buildHtmlPage(page, "black", "white", 18), "OK", 0);
                    }
                });
                connectionsList.setOnItemLongClickListener(new ConnectionLongClickListener(connectionsAdapter));
                connectionInstanceFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        ConnectionDatabase d = ConnectionDatabase.getInstance(arg1.getContext());
                        // The all-instances label clears the clause. Any other alias is mapped
                        // back to its instance_name, with single quotes doubled for the lookup, so
                        // an alias like it's is searched as it''s.
                        if (arg0.getItemAtPosition(arg2).equals(MainActivity.allInstancesLabel)) {
                            MainActivity.instanceFilterClause = "";
                        } else {
                            MainActivity.instanceFilterClause = "connection_partner = '" + d.selectValue("instance_name", "instance", "instance_alias = '" + String.valueOf(arg0.getItemAtPosition(arg2)).replace("'", "''") + "'") + "'";
                        }
                        // Every filter listener follows the same steps: update one MainActivity
                        // field, reload using all current clauses together, replace the adapter's
                        // contents, and show the new count in the title.
                        ArrayList connectionItems = ConnectionUtility.loadConnections(appContext);
                        connectionsAdapter.clear();
                        connectionsAdapter.addAll(connectionItems);
                        connectionsDialog.setTitle(appContext.getString(R.string.dialog_title_maintain_connections, MainActivity.connectionCount));
                    }

                    public void onNothingSelected(AdapterView<?> parentView) { }
                });
                connectionTypeFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        if (arg0.getItemAtPosition(arg2).equals(MainActivity.allTypesLabel)) {
                            MainActivity.typeFilterClause = "";
                        } else {
                            // The chosen label becomes the value, so "Page request" gives
                            // "connection_object_type = 'Page request'".
                            MainActivity.typeFilterClause = "connection_object_type = '" + arg0.getItemAtPosition(arg2) + "'";
                        }
                        ArrayList connectionItems = ConnectionUtility.loadConnections(appContext);
                        connectionsAdapter.clear();
                        connectionsAdapter.addAll(connectionItems);
                        connectionsDialog.setTitle(appContext.getString(R.string.dialog_title_maintain_connections, MainActivity.connectionCount));
                    }

                    public void onNothingSelected(AdapterView<?> parentView) { }
                });
                connectionHandshakeFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // There are three handshake modes: exclude "Hello" rows, add no condition,
                        // or show only "Hello" rows. A label that matches none of them leaves the
                        // previous clause in place.
                        if (arg0.getItemAtPosition(arg2).equals(MainActivity.excludeHelloLabel)) {
                            MainActivity.handshakeFilterClause = "connection_object_type != 'Hello'";
                        } else if (arg0.getItemAtPosition(arg2).equals(MainActivity.includeHelloLabel)) {
                            MainActivity.handshakeFilterClause = "";
                        } else if (arg0.getItemAtPosition(arg2).equals(MainActivity.onlyHelloLabel)) {
                            MainActivity.handshakeFilterClause = "connection_object_type = 'Hello'";
                        }
                        ArrayList connectionItems = ConnectionUtility.loadConnections(appContext);
                        connectionsAdapter.clear();
                        connectionsAdapter.addAll(connectionItems);
                        connectionsDialog.setTitle(appContext.getString(R.string.dialog_title_maintain_connections, MainActivity.connectionCount));
                    }

                    public void onNothingSelected(AdapterView<?> parentView) { }
                });
                connectionOrderFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        if (arg0.getItemAtPosition(arg2).equals(MainActivity.orderByDateLabel)) {
                            MainActivity.connectionOrder = "connection_date DESC";
                        } else if (arg0.getItemAtPosition(arg2).equals(MainActivity.orderByInstanceLabel)) {
                            // Sorting by alias groups the connections by instance, newest first
                            // within each group.
                            MainActivity.connectionOrder = "instance_alias ASC, connection_date DESC";
                        }
                        ArrayList connectionItems = ConnectionUtility.loadConnections(appContext);
                        connectionsAdapter.clear();
                        connectionsAdapter.addAll(connectionItems);
                        connectionsDialog.setTitle(appContext.getString(R.string.dialog_title_maintain_connections, MainActivity.connectionCount));
                    }

                    public void onNothingSelected(AdapterView<?> parentView) { }
                });
                connectionsList.setFocusable(true);
                connectionsList.setClickable(true);
                connectionsDialog.show();
            }
        } else {
            Utility.showSimpleSnackbar(appContext, rootView, appContext.getString(R.string.message_no_connections), Snackbar.LENGTH_LONG, 0, R.color.colorPrimary);
        }
    }

    /**
     * Builds a URL-encoded query string. A random 43-character secret made of digits and ASCII
     * letters encrypts each value, and the secret itself is encrypted with the recipient's public
     * key as a00. The order is a1 (hash of this instance name), a2 (the instance timestamp parsed
     * as UTC), a00, a000 (current milliseconds), a001 (getTimeCode of the same moment), and, when
     * asked for, a0000 (this device's relay public key).
     */
    static String makeConnectionParameters(Context appContext, String recipientPublicKey, boolean includingMyRelayPublicKey) {
        Log.d("ConnectionUtility", "makeConnectionParameters - recipientPublicKey = " + recipientPublicKey);
        String connectionParameters = "";
        ConnectionDatabase d = ConnectionDatabase.getInstance(appContext);
        String secret;

        // A null recipient key falls back to this device's own public key, which is created first
        // if missing.
        if (recipientPublicKey == null) recipientPublicKey =  getPublicKey(appContext);

        Log.d("ConnectionUtility", "makeConnectionParameters - publicKey = " + recipientPublicKey);

        secret = Crypto.generateRandomString("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", 43);
        // A step that throws only prints its stack trace and leaves its parameter out, so the
        // string may lack some parameters. If a1 fails, a2 in the same block is skipped too.
        try {
            connectionParameters += "a1=" + URLEncoder.encode(Crypto.encryptMessage(Utility.bytesToHex(Crypto.generateHash(MainActivity.instanceName)), secret), "UTF-8");
            connectionParameters += "&a2=" + URLEncoder.encode(Crypto.encryptMessage(String.valueOf(Utility.parseUtcTimestamp(MainActivity.instanceTimestamp)), secret), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("ConnectionUtility", "makeConnectionParameters - strong secret generated");
        try {
            connectionParameters += "&a00=" + (URLEncoder.encode(Crypto.encryptPublic(secret, recipientPublicKey), "UTF-8"));
        } catch (UnsupportedEncodingException | NullPointerException e) {
            e.printStackTrace();
        }

        // a000 and a001 come from one timestamp, so the milliseconds and the time code refer to
        // the same second.
        long currentTimestamp = System.currentTimeMillis();
        String currentTimestampString = String.valueOf(currentTimestamp);
        Log.d("ConnectionUtility", "makeConnectionParameters - timestamp = " + currentTimestampString);
        try {
            connectionParameters += "&a000=" + (URLEncoder.encode(Crypto.encryptMessage(currentTimestampString, secret), "UTF-8"));
        } catch (UnsupportedEncodingException | NullPointerException e) {
            e.printStackTrace();
        }

        String timeCode = getTimeCode(currentTimestamp);
        Log.d("ConnectionUtility", "makeConnectionParameters - timeCode = " + timeCode);
        try {
            connectionParameters += "&a001=" + (URLEncoder.encode(Crypto.encryptMessage(timeCode, secret), "UTF-8"));
        } catch (UnsupportedEncodingException | NullPointerException e) {
            e.printStackTrace();
        }

        if (includingMyRelayPublicKey) {
            // The relay key is read, and created on first use, only when the caller asks for it.
            String myRelayKey = getRelayKey(appContext);
            Log.d("ConnectionUtility", "makeConnectionParameters - myRelayKey = " + myRelayKey);
            try {
                connectionParameters += "&a0000=" + (URLEncoder.encode(Crypto.encryptMessage(myRelayKey, secret), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return connectionParameters;
    }

}
