package app.browser.one;

import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/*
 * Populate the data fields for each row in the connections view.
 */
class ConnectionAdapter extends ArrayAdapter {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' at 'h:mm:ss a", Locale.getDefault());
    private Context context;

    /**
     * items must hold ConnectionItem objects, since getView casts each one.
     */
    ConnectionAdapter(Context context, int resource, ArrayList items) {
        super(context, resource, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConnectionViewHolder viewHolder;

        // Check for null ConvertView for performance.
        if (convertView == null) {
            // New rows get a holder stored in their tag. Recycled rows reuse it and skip the
            // layout inflation and view lookups.
            viewHolder = new ConnectionViewHolder();

            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.fragment_connection_row, parent, false);

            viewHolder.idView = convertView.findViewById(R.id.connectionID);
            viewHolder.partnerView = convertView.findViewById(R.id.connectionPartner);
            viewHolder.directionView = convertView.findViewById(R.id.connectionDirection);
            viewHolder.objectTypeView = convertView.findViewById(R.id.connectionObjectType);
            viewHolder.objectView = convertView.findViewById(R.id.connectionObject);
            viewHolder.dateView = convertView.findViewById(R.id.connectionDate);
            viewHolder.intendedForView = convertView.findViewById(R.id.connectionIntendedFor);
            viewHolder.thirdRowView = convertView.findViewById(R.id.thirdRow);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ConnectionViewHolder) convertView.getTag();
        }

        // Get the item data from the current row.
        ConnectionItem item = (ConnectionItem) getItem(position);

        // If item not found, return.
        if (item == null) {
            // Return convertView.
            return convertView;
        }

        // Get an instance of the connection database.
        ConnectionDatabase connectionDatabase =
                ConnectionDatabase.getInstance(convertView.getContext());

        // Populate the data fields for the row.
        viewHolder.idView.setText(item.id);

        // formatFrom is null, so item.date must be epoch milliseconds as text; a non-numeric
        // value throws here. The friendly form is shown, such as "Yesterday at 5:00:46 AM".
        viewHolder.dateView.setText(Utility.formatDate(item.date, null, dateFormat, true));
        viewHolder.partnerView.setText(item.partnerName);
        viewHolder.directionView.setText(item.direction);
        viewHolder.objectTypeView.setText(item.objectType);
        viewHolder.objectView.setText(item.object);

        // Default colors for the "Intended For" field and the third row.
        viewHolder.intendedForView.setTextColor(Color.BLACK);
        // Colours are reset on every bind because rows are recycled. Without this, a row once
        // highlighted for a stored secret would stay red when reused for another item.
        viewHolder.intendedForView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorRowShadow));
        viewHolder.thirdRowView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorRowShadow));

        // objectType must be non-null, and for other types so must intendedFor, since equals is
        // called on them.
        if (item.objectType.equals("Hello")) {
            // Don't display the third row for Hello message records.
            viewHolder.thirdRowView.setVisibility(View.GONE);

        } else {
            // Show the third row for other objects.
            viewHolder.thirdRowView.setVisibility(View.VISIBLE);

            // If item is "For this device".
            if (item.intendedFor.equals(MainActivity.deviceName)) {
                // Show that this message is "For this device".
                viewHolder.intendedForView.setText(context.getString(R.string.connection_intended_for_this_device));
                viewHolder.intendedForView.setVisibility(View.VISIBLE);

                // Get the secret value.
                String secret = connectionDatabase.selectValue("connection_secret", "connection",
                        "connection_id = " + DatabaseUtils.sqlEscapeString(item.id));

                // The id was quoted with sqlEscapeString, so quotes inside it cannot break the
                // WHERE clause. This costs one database lookup per bound row. A null or empty
                // secret counts as none.
                if (secret != null && !secret.equals("")) {
                    // Highlight if a secret is stored for this connection.
                    viewHolder.intendedForView.setTextColor(Color.RED);
                    viewHolder.intendedForView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorUnread));
                    viewHolder.thirdRowView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorUnread));
                }

                // Don't show object text for "For this device" items.
                viewHolder.objectView.setVisibility(View.GONE);

            } else if (!item.intendedFor.equals("")) {
                // "Intended For" field.
                viewHolder.intendedForView.setText(context.getString(R.string.connection_intended_for, item.intendedFor));
                viewHolder.intendedForView.setVisibility(View.VISIBLE);

                // Don't show object text for items intended for other devices.
                viewHolder.objectView.setVisibility(View.GONE);
            } else {
                // For items without a recipient, don't show the "Intended For" field.
                viewHolder.intendedForView.setVisibility(View.GONE);

                // Show the object text.
                viewHolder.objectView.setVisibility(View.VISIBLE);
            }

        }

        // Return convertView.
        return convertView;
    }

    private static class ConnectionViewHolder {
        TextView idView;
        TextView partnerView;
        TextView directionView;
        TextView objectTypeView;
        TextView objectView;
        TextView dateView;
        TextView intendedForView;
        View thirdRowView;
    }
}
