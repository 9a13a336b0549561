/*
 * Handles a long press on a row of the connections list by asking the user to confirm deleting
 * that connection. The Yes button passes this listener, the pressed row view, the database and the
 * item to DeleteConfirmListener. That listener fades the row and then lets DeleteRunnable delete
 * the record and remove the item from the adapter held here.
 */
package app.browser.one;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

class ConnectionLongClickListener implements AdapterView.OnItemLongClickListener {

    /**
     * DeleteRunnable removes items from this adapter after a successful delete, so it must be the
     * adapter the list is showing.
     */
    final ConnectionAdapter adapter;

    ConnectionLongClickListener(ConnectionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> a, final View v, int i, long id) {
        final ConnectionDatabase d = ConnectionDatabase.getInstance(v.getContext());
        final ConnectionItem connectionItem = (ConnectionItem) a.getItemAtPosition(i);

        final String connectionPartnerName = d.selectValue("connection_partner", "connection", "connection_id = " + connectionItem.id);
        final String direction = d.selectValue("connection_direction", "connection", "connection_id = " + connectionItem.id);
        final String objectType = d.selectValue("connection_object_type", "connection", "connection_id = " + connectionItem.id);
        String formattedDate = Utility.formatDate(connectionItem.date, null, ConnectionUtility.dateFormat, true);

        String message = "";
        // The question names the connection by its display name and its date, formatted with the
        // shared ConnectionUtility pattern.
        message += v.getContext().getString(R.string.message_connection_delete_confirmation, connectionItem.partnerName, formattedDate) + "\n\n";
        message += v.getContext().getString(R.string.message_are_you_sure);
        new AlertDialog.Builder(v.getContext()).setTitle(v.getContext().getString(R.string.dialog_title_connection_delete)).setMessage(message).setPositiveButton("Yes", new DeleteConfirmListener(this, v, d, connectionItem)).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // Nothing to do
            }
        }).show();
        // Returning true consumes the long press, so the list does not also handle it as a normal
        // click.
        return true;
    }

}
