/*
 * Binds GreenListItem objects to greenlist_row views, showing each item's id, URL and title. A
 * ViewHolder stored as the row's tag caches its three TextViews, so lookups happen only when a row
 * is first inflated.
 */
package app.browser.one;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class GreenListAdapter extends ArrayAdapter {

    public GreenListAdapter(Context context, int textViewResourceId, ArrayList objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Every object in the list must be a GreenListItem, since getItem's result is cast without a
     * check.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        /* Assign the values according to the position */

        GreenListItem item = (GreenListItem) getItem(position);

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(
                            R.layout.greenlist_row,
                            parent,
                            false);

            viewHolder.idView = convertView.findViewById(R.id.greenlistId);
            viewHolder.urlView = convertView.findViewById(R.id.greenlistUrl);
            viewHolder.titleView = convertView.findViewById(R.id.greenlistTitle);

            // Attaching the holder as the tag lets recycled views skip findViewById.
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.idView.setText(item.id);
        viewHolder.urlView.setText(item.url);
        viewHolder.titleView.setText(item.title);

        return convertView;
    }

    /**
     * Holds the row's TextViews, found once per inflated view.
     */
    private static class ViewHolder {
        TextView idView;
        TextView urlView;
        TextView titleView;
    }
}
