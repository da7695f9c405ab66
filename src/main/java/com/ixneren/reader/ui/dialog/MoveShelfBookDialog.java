/*
 * Offers the shelf's groups as move targets for the selected books and reports the choice to the
 * listener. onCreateDialog builds two parallel lists, ids and names, from ShelfBookManager's group
 * items, then appends two special entries: an empty id for leaving every group and a null id for a
 * new group. Picking the null entry opens a second dialog, where the name typed is used to create
 * and store a group before its id is reported. Any other pick reports its id straight away.
 */
package com.ixneren.reader.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.EditText;

import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.db.CacheDatabase;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBookGroup;
import com.mianfeia.book.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the group the selected books go to: one of the shelf's groups (not the
 * recommend group), "移出分组" (no group) or a new group named here.
 */
public class MoveShelfBookDialog extends DialogFragment {
    /**
     * Set only by newInstance and not kept in arguments, so a fragment recreated by the system has
     * none.
     */
    private ShelfDialogListener listener;

    public static MoveShelfBookDialog newInstance(ShelfDialogListener listener) {
        MoveShelfBookDialog dialog = new MoveShelfBookDialog();
        dialog.listener = listener;
        return dialog;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "move_shelf_book");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (IBook item : ShelfBookManager.getInstance().getBooks()) {
            // The recommend group is left out, so books cannot be moved into it from here.
            if (item instanceof ShelfBookGroup && !GlobalConstants.RECOMMEND_GROUP_ID.equals(((ShelfBookGroup) item).getGroupId())) {
                ids.add(((ShelfBookGroup) item).getGroupId());
                names.add(((ShelfBookGroup) item).getGroupName());
            }
        }
        // The empty string stands for "no group" and is passed to onMoveToGroup like any real id.
        ids.add("");
        names.add(getString(R.string.txt_group_remove));
        // Null marks the new-group entry; onClick checks for it before the listener is used.
        ids.add(null);
        names.add(getString(R.string.txt_group_new));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.txt_move_to_group)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The tapped index fits both lists because names and ids were filled in
                        // the same order.
                        if (ids.get(which) == null) {
                            askGroupName();
                        } else if (listener != null) {
                            listener.onMoveToGroup(ids.get(which));
                        }
                    }
                })
                .setNegativeButton(R.string.txt_shelf_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onDialogCancel();
                        }
                    }
                }).create();
    }

    /**
     * The group list has already closed when this opens; cancelling here sends no onDialogCancel.
     */
    private void askGroupName() {
        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        input.setHint(R.string.txt_group_name_hint);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.txt_group_new)
                .setView(input)
                .setPositiveButton(R.string.txt_shelf_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The name is trimmed, so a name of only spaces counts as empty and
                        // nothing is created or reported.
                        String name = input.getText().toString().trim();
                        // Without a listener, no group is created either, because createGroup runs
                        // only after both checks pass.
                        if (!TextUtils.isEmpty(name) && listener != null) {
                            listener.onMoveToGroup(createGroup(name).getGroupId());
                        }
                    }
                })
                .setNegativeButton(R.string.txt_shelf_cancel, null).show();
    }

    static ShelfBookGroup createGroup(String name) {
        ShelfBookGroup group = new ShelfBookGroup();
        long now = System.currentTimeMillis();
        // The id is "group_" plus the current milliseconds, and that same value sets the creation
        // and last-read times.
        group.setGroupId("group_" + now);
        group.setGroupName(name);
        group.setGroupCreateTime(now);
        group.setLastReadTime(now);
        // The group is inserted into the database before returning, so the id reported to the
        // listener already names a stored group.
        CacheDatabase.getShelfBookGroupDao().insertGroup(group);
        return group;
    }
}
