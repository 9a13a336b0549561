/*
 * Gives the snackbar its undo button; choosing it dismisses the snackbar with the action event,
 * and the callback then skips deletion.
 */
package app.browser.one;

import android.view.View;

class BookmarkUndoClickListener implements View.OnClickListener
{
    final BookmarkLongClickListener listener;

    BookmarkUndoClickListener(BookmarkLongClickListener l)
    {
        listener = l;
    }

    @Override
    public void onClick(View view)
    {
        // No action required, just allow undo
    }
}
