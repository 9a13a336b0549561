package app.browser.one;

import com.google.android.material.snackbar.Snackbar;

/**
 * position is the index at the time of the long press. It is used both in items and in the
 * adapter.
 */
class GreenlistUndoCallback extends Snackbar.Callback
{
    final GreenlistLongClickListener listener;
    final int position;

    GreenlistUndoCallback(GreenlistLongClickListener l, int p)
    {
        listener = l;
        position = p;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event)
    {
        // Delete unless the undo action was chosen
        if (event != DISMISS_EVENT_ACTION)
        {
            // Delete value from database
            listener.db.deleteGreenlist(((GreenListItem)listener.items.get(position)).id);

            // Remove item from list
            listener.adapter.remove((GreenListItem) listener.adapter.getItem(position));

            // greenlistMap is reloaded so the removed domain stops counting as green once the
            // loader finishes.
            BrowserActivity.prepareGreenlist(listener.context);
        }
    }
}
