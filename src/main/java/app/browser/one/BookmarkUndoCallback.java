package app.browser.one;

import com.google.android.material.snackbar.Snackbar;

/**
 * position is the list index at the time of the long press. It indexes both the bookmarks list and
 * the adapter.
 */
class BookmarkUndoCallback extends Snackbar.Callback
{
    final BookmarkLongClickListener listener;
    final int position;

    BookmarkUndoCallback(BookmarkLongClickListener l, int p)
    {
        listener = l;
        position = p;
    }

    /**
     * Any dismissal other than the action deletes, including timeout, swipe, or being replaced by
     * another snackbar.
     */
    @Override
    public void onDismissed(Snackbar snackbar, int event)
    {
        // Delete unless the undo action was chosen
        if (event != DISMISS_EVENT_ACTION)
        {
            // Delete value from database
            listener.db.deleteBookmark(((Bookmark)listener.bookmarks.get(position)).id);

            // Remove item from list
            listener.adapter.remove((Bookmark)listener.adapter.getItem(position));

            // The bookmark tint is refreshed in case the deleted bookmark was the current page.
            listener.activity.updateBookmarkIcons(listener.context, BrowserActivity.currentUrl);
        }
    }
}
