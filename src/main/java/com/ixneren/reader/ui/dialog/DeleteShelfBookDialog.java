/*
 * Confirmation dialog for deleting the shelf books currently selected in ShelfHelper. The message
 * shows how many are selected at the time the dialog is built. Confirming reports the inverted
 * checkbox state to the listener, and the cancel button calls onDialogCancel. The dialog itself
 * deletes nothing.
 */
package com.ixneren.reader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import com.ixneren.reader.ui.util.ShelfHelper;
import com.mianfeia.book.R;

/**
 * Asks before the selected shelf books are deleted. The box "also delete downloaded chapters" is
 * ticked by default; unticked, only the shelf entries go (onlyRemote).
 */
public class DeleteShelfBookDialog extends DialogFragment {
    /**
     * Set only by newInstance and kept only in this instance, not in arguments. A fragment
     * recreated by the system has a null listener, and its buttons then report nothing.
     */
    private ShelfDialogListener listener;

    public static DeleteShelfBookDialog newInstance(ShelfDialogListener listener) {
        DeleteShelfBookDialog dialog = new DeleteShelfBookDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "delete_shelf_book");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CheckBox localBox = new CheckBox(getActivity());
        localBox.setText(R.string.txt_delete_local_file);
        // Ticked by default, so confirming an untouched dialog removes local files as well.
        localBox.setChecked(true);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.txt_delete_book_title)
                .setMessage(getString(R.string.txt_delete_book_msg, ShelfHelper.getSelectedBooks().size()))
                .setView(localBox)
                .setPositiveButton(R.string.txt_shelf_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            // Passes the inverse: ticked gives false (local chapters go too),
                            // unticked gives true (only shelf entries go).
                            listener.onDeleteConfirmed(!localBox.isChecked());
                        }
                    }
                })
                .setNegativeButton(R.string.txt_shelf_cancel, new DialogInterface.OnClickListener() {
                    // Only this button calls onDialogCancel; closing the dialog any other way
                    // reports nothing.
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onDialogCancel();
                        }
                    }
                }).create();
    }
}
