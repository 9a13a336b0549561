/*
 * Fills each row of a bookmark list with a bookmark's id, URL and title, reusing row views that
 * the list hands back. getView inflates bookmark_row only when no recycled view is given, and
 * stores its three text views in a holder set as the view's tag so later calls skip the lookups.
 * Items are cast to Bookmark, so the list must hold only Bookmark objects.
 */
package app.browser.one;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * Populate the data fields for each row in the bookmark view.
 */
class BookmarkAdapter extends ArrayAdapter {
    public BookmarkAdapter(@androidx.annotation.NonNull Context context, int resource, ArrayList items) {
        super(context, resource, items);
    }

    // Provide a view for each bookmark row.
    @SuppressWarnings("NullableProblems")
    @androidx.annotation.NonNull
    @Override
    public View getView(int position, View convertView, @androidx.annotation.NonNull ViewGroup parent) {
        BookmarkViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new BookmarkViewHolder();

            // attachToRoot is false because the list adds the row itself; parent only supplies
            // layout parameters.
            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.bookmark_row, parent, false);

            viewHolder.idView = convertView.findViewById(R.id.bookmarkId);
            viewHolder.urlView = convertView.findViewById(R.id.bookmarkUrl);
            viewHolder.titleView = convertView.findViewById(R.id.bookmarkTitle);

            convertView.setTag(viewHolder);
        } else {
            // This cast holds because every row this adapter returns was tagged with a holder at
            // creation.
            viewHolder = (BookmarkViewHolder) convertView.getTag();
        }

        // get the item data from the current row.
        Bookmark bookmark = (Bookmark) getItem(position);

        // Populate the data fields for the row.
        viewHolder.idView.setText(bookmark.id);
        viewHolder.urlView.setText(bookmark.url);
        viewHolder.titleView.setText(bookmark.title);

        // Returns the same view object, now refilled, so a recycled row shows the new position's
        // data.
        return convertView;
    }

    private static class BookmarkViewHolder {
        TextView idView;
        TextView urlView;
        TextView titleView;
    }
}
