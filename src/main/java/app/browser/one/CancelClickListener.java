/*
 * Negative button of the delete confirmation dialog; it adds no action, since an AlertDialog
 * button dismisses the dialog by itself.
 */
package app.browser.one;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final LongClickListener longClickListener;

    CancelClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // do nothing
    }

}
