/*
 * Performs the confirmed delete once the fade ends. On an "OK" result the item leaves the adapter,
 * the shared count drops by one and the instances reload; any other result is shown as an error
 * toast. The row's alpha is restored in both cases, because the list reuses row views.
 */
package app.browser.one;

import android.widget.Toast;

class DeleteRunnable implements Runnable {

    final DeleteConfirmListener confirmListener;

    DeleteRunnable(DeleteConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void run() {
        String result = confirmListener.database.deleteConnection(confirmListener.item.id);
        if (result.equals("OK")) {
            confirmListener.listener.adapter.remove(confirmListener.item);
            confirmListener.listener.adapter.notifyDataSetChanged();
            MainActivity.connectionCount--;
            ConnectionSyncer.reloadInstances(confirmListener.view.getContext(), false);
        } else {
            Toast.makeText(confirmListener.view.getContext(), "A SQL exception occurred:\n\n" + result, Toast.LENGTH_LONG).show();
        }
        confirmListener.view.setAlpha(1);
    }

}
