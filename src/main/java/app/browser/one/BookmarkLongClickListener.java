/*
 * Starts the delete-with-undo flow for one bookmark when its row is long-pressed in the bookmark
 * dialog. The listener only shows a snackbar. A BookmarkUndoCallback built from this listener and
 * the pressed position does the work when the snackbar closes: it reads bookmarks, db, adapter,
 * activity and context from the fields here to delete the row and retint the icons. For that
 * reason the list passed in must be the one backing the adapter.
 */
package app.browser.one;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

class BookmarkLongClickListener implements AdapterView.OnItemLongClickListener
{
    final View anchorView;
    final Context context;
    final ConnectionDatabase db;
    final ArrayList bookmarks;
    final BookmarkAdapter adapter;
    final BrowserActivity activity;

    BookmarkLongClickListener(BrowserActivity a, View v, Context c, ConnectionDatabase d, ArrayList list, BookmarkAdapter listAdapter)
    {
        activity = a;
        anchorView = v;
        context = c;
        db = d;
        bookmarks = list;
        adapter = listAdapter;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
    {
        // Show message about deletion and allow undo

        Snackbar.make(anchorView, context.getString(R.string.message_item_deleted, "Bookmark"), Snackbar.LENGTH_LONG).
                addCallback(new BookmarkUndoCallback(this, position)).
                setAction(context.getString(R.string.message_delete_undo), new BookmarkUndoClickListener(this)).show();

        // Returning true consumes the long press, so the list's item-click listener does not also
        // load the bookmark.
        return true;
    }
}
