/*
 * Binds HistoryItem objects to history_row views and styles the domain text by the item's
 * domainList code and green flag. A ViewHolder tag caches each row's views across recycling.
 * Because of this, every style property is set either in the reset or in each branch, so values
 * left from the view's previous item are overwritten.
 */
package app.browser.one;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

class HistoryAdapter extends ArrayAdapter {

    public HistoryAdapter(Context context, int textViewResourceId, ArrayList objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        /* Assign the values according to the position */

        HistoryItem item = (HistoryItem) getItem(position);

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(
                            R.layout.history_row,
                            parent,
                            false);

            viewHolder.idView = convertView.findViewById(R.id.historyId);
            viewHolder.urlView = convertView.findViewById(R.id.historyUrl);
            viewHolder.domainView = convertView.findViewById(R.id.historyDomain);
            viewHolder.domainListView = convertView.findViewById(R.id.historyDomainList);
            viewHolder.greenCheckBox = convertView.findViewById(R.id.historyIsGreen);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.idView.setText(item.id);
        viewHolder.urlView.setText(item.url);
        viewHolder.domainView.setText(item.domain);
        viewHolder.domainListView.setText(item.domainList);
        viewHolder.greenCheckBox.setChecked(item.isGreen);

        /* Reset colors of recycled rows */

        viewHolder.domainView.setTextColor(Color.BLACK);
        viewHolder.domainView.setBackgroundColor(Color.WHITE);

        // Code B: unsafe-colored text on a warning background, compact size, and the URL hidden.
        if (item.domainList.equals("B")) {
            viewHolder.domainView.setTextColor(getContext().getColor(R.color.colorUnsafe));
            viewHolder.domainView.setBackgroundColor(getContext().getColor(R.color.colorWarning));
            viewHolder.domainView.setTextSize(13);
            viewHolder.domainView.setPadding(24, 2, 4,4);
            viewHolder.urlView.setVisibility(View.GONE);
        }
        else if (item.domainList.equals("A")) {

            // Code A: the text color follows isGreen on the white background from the reset, with
            // the same compact size and the URL hidden.
            if (item.isGreen) {
                viewHolder.domainView.setTextColor(getContext().getColor(R.color.colorSafe));
            }
            else {
                viewHolder.domainView.setTextColor(getContext().getColor(R.color.colorUnsafe));
            }

            viewHolder.domainView.setTextSize(13);
            viewHolder.domainView.setPadding(24, 2, 4, 4);
            viewHolder.urlView.setVisibility(View.GONE);
        }
        else {
            // Any other code is shown at a large size with the URL visible. Green items get white
            // text on the safe color; others stay black on white from the reset.
            if (item.isGreen) {
                viewHolder.domainView.setTextColor(Color.WHITE);
                viewHolder.domainView.setBackgroundColor(getContext().getColor(R.color.colorSafe));
            }

            viewHolder.domainView.setTextSize(18);
            viewHolder.domainView.setPadding(4, 10, 4,10);
            viewHolder.urlView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches the row's views, found once per inflated view.
     */
    private static class ViewHolder {
        TextView idView;
        TextView urlView;
        TextView domainView;
        TextView domainListView;
        CheckBox greenCheckBox;
    }
}
