/*
 * Runs when the user confirms a deletion. It fades the long-pressed row to transparent over 1000
 * ms, then runs DeleteRunnable, which reads the listener, view, database and item stored here.
 */
package app.browser.one;

import android.content.DialogInterface;
import android.view.View;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final ConnectionLongClickListener listener;
    final View view;
    final ConnectionDatabase database;
    final ConnectionItem item;

    DeleteConfirmListener(ConnectionLongClickListener listener, View view, ConnectionDatabase database, ConnectionItem item) {
        this.listener = listener;
        this.view = view;
        this.database = database;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        view.animate().setDuration(1000).alpha(0).withEndAction(new DeleteRunnable(this));
    }

}
