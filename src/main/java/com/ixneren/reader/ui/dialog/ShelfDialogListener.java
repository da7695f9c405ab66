package com.ixneren.reader.ui.dialog;

/**
 * Answers of the shelf's delete and move dialogs.
 */
public interface ShelfDialogListener {
    void onDeleteConfirmed(boolean onlyRemote);

    void onDialogCancel();

    void onMoveToGroup(String groupId);
}
