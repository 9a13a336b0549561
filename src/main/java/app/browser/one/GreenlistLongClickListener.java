/*
 * Starts the delete-with-undo flow for one greenlist entry when it is long-pressed in the
 * greenlist dialog. The listener shows a snackbar naming the entry. A GreenlistUndoCallback built
 * from it and the pressed position deletes the row, removes the entry through the adapter and
 * reloads the greenlist map when the snackbar closes without undo. The callback reads its list,
 * adapter, database and context from this listener's fields.
 */
package app.browser.one;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

class GreenlistLongClickListener implements AdapterView.OnItemLongClickListener
{
    final View anchorView;
    final Context context;
    final ConnectionDatabase db;
    final ArrayList items;
    final GreenListAdapter adapter;
    final BrowserActivity activity;

    GreenlistLongClickListener(BrowserActivity a, View v, Context c, ConnectionDatabase d, ArrayList list, GreenListAdapter listAdapter)
    {
        activity = a;
        anchorView = v;
        context = c;
        db = d;
        items = list;
        adapter = listAdapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
    {
        // Show message about deletion and allow undo
        GreenListItem item = (GreenListItem) (parent.getItemAtPosition(position));
        // The message names the entry's URL, read through the list view at the pressed position;
        // the callback takes the same entry from items.
        Snackbar.make(anchorView, context.getString(R.string.message_item_deleted, item.url), Snackbar.LENGTH_LONG).
                addCallback(new GreenlistUndoCallback(this, position)).
                setAction(context.getString(R.string.message_delete_undo), new GreenlistUndoClickListener(this)).show();

        // Returning true consumes the long press so no other click handling runs.
        return true;
    }
}
