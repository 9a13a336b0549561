/*
 * A long press on a friend row opens a confirmation dialog titled with the friend's alias. Yes
 * passes the row's view, the database and the friend to DeleteClickListener. Cancel goes to
 * CancelClickListener.
 */
package app.browser.one;

import android.view.View;
import android.widget.AdapterView;

class LongClickListener implements AdapterView.OnItemLongClickListener {

    final MainActivity.InstanceFragment instanceFragment;

    LongClickListener(MainActivity.InstanceFragment instanceFragment) {
        this.instanceFragment = instanceFragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        ConnectionDatabase database = ConnectionDatabase.getInstance(view.getContext());
        // The adapter item at the pressed position is assumed to be a Friend; any other type fails
        // this cast.
        Friend friend = (Friend) parent.getItemAtPosition(position);
        // quotes are doubled so the name stays inside the SQL string literal
        database.countRows("instance_id", "instance", "instance_name = '" + String.valueOf(friend.instanceName).replace("'", "''") + "'");
        String messageString = "";
        messageString = messageString + view.getContext().getString(R.string.message_are_you_sure);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(view.getContext());
        // The title uses the alias, which is the same key DeleteCompleteRunnable later passes to
        // the database delete.
        builder.setTitle(
                view.getContext().getString(R.string.dialog_title_instance_delete, friend.alias)).setMessage(messageString).setPositiveButton(
                R.string.dialog_button_yes, new DeleteClickListener(this, view, database, friend)).setNegativeButton(R.string.dialog_button_cancel,
                new CancelClickListener(this)).show();

        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }

}
