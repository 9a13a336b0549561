package app.browser.one;

import com.google.android.material.snackbar.Snackbar;

/**
 * item is the entry at the long-pressed position, taken at the time of the press, so that an
 * earlier deletion that shifts the list does not change which entry is deleted.
 */
class BookmarkUndoCallback extends Snackbar.Callback
{
    final BookmarkLongClickListener listener;
    final Bookmark item;

    BookmarkUndoCallback(BookmarkLongClickListener l, int p)
    {
        listener = l;
        item = (Bookmark)l.bookmarks.get(p);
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
            listener.db.deleteBookmark(item.id);

            // Remove item from list
            listener.adapter.remove(item);

            // The bookmark tint is refreshed in case the deleted bookmark was the current page.
            listener.activity.updateBookmarkIcons(listener.context, BrowserActivity.currentUrl);
        }
    }
}
