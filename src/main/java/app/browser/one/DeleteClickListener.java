/*
 * Positive button of the delete confirmation dialog. It fades the long-pressed row out, and the
 * deletion then runs in DeleteCompleteRunnable, which reads every field kept here.
 */
package app.browser.one;

import android.content.DialogInterface;
import android.view.View;

class DeleteClickListener implements DialogInterface.OnClickListener {

    final LongClickListener longClickListener;
    final ConnectionDatabase database;
    final View view;
    final Friend friend;

    DeleteClickListener(LongClickListener longClickListener, View view, ConnectionDatabase database, Friend friend) {
        this.longClickListener = longClickListener;
        this.view = view;
        this.database = database;
        this.friend = friend;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The database delete waits for the end action of the one-second fade, so the row
        // disappears on screen before the data changes.
        view.animate().setDuration(1000).alpha(0).withEndAction(new DeleteCompleteRunnable(this));
    }

}
