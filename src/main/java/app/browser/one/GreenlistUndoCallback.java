package app.browser.one;

import com.google.android.material.snackbar.Snackbar;

/**
 * item is the entry at the long-pressed position, taken at the time of the press, so that an
 * earlier deletion that shifts the list does not change which entry is deleted.
 */
class GreenlistUndoCallback extends Snackbar.Callback
{
    final GreenlistLongClickListener listener;
    final GreenListItem item;

    GreenlistUndoCallback(GreenlistLongClickListener l, int p)
    {
        listener = l;
        item = (GreenListItem)l.items.get(p);
    }

    @Override
    public void onDismissed(Snackbar snackbar, int event)
    {
        // Delete unless the undo action was chosen
        if (event != DISMISS_EVENT_ACTION)
        {
            // Delete value from database
            listener.db.deleteGreenlist(item.id);

            // Remove item from list
            listener.adapter.remove(item);

            // greenlistMap is reloaded so the removed domain stops counting as green once the
            // loader finishes.
            BrowserActivity.prepareGreenlist(listener.context);
        }
    }
}
