/*
 * Runs after the row has faded out. It deletes the friend by alias in the database. On success it
 * removes the friend from the list adapter, updates the instance count and the tab titles, and
 * reloads the instances. On failure it shows the returned error text in a toast.
 */
package app.browser.one;

import android.widget.Toast;

class DeleteCompleteRunnable implements Runnable {

    final DeleteClickListener deleteClickListener;

    DeleteCompleteRunnable(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public void run() {
        String sqlReturnMessage = deleteClickListener.database.deleteInstance(deleteClickListener.friend.alias);

        // Only the exact string "OK" counts as success; any other return is shown as the error
        // message.
        if (sqlReturnMessage.equals("OK")) {
            deleteClickListener.longClickListener.instanceFragment.adapter.remove(deleteClickListener.friend);
            deleteClickListener.longClickListener.instanceFragment.adapter.notifyDataSetChanged();
            MainActivity.instanceCount = deleteClickListener.longClickListener.instanceFragment.adapter.getCount();
            MainActivity.setTabTitles(deleteClickListener.view.getContext());
            // Refilled from the database, so that the search no longer finds the deleted friend
            ConnectionSyncer.reloadInstances(deleteClickListener.view.getContext(), false);
        } else {
            Toast.makeText(deleteClickListener.view.getContext(), "A SQL exception occurred:\n\n" + sqlReturnMessage, Toast.LENGTH_LONG).show();
        }

        // Alpha is reset on both paths, so the row becomes visible again after a failed delete.
        deleteClickListener.view.setAlpha(1);
    }

}
