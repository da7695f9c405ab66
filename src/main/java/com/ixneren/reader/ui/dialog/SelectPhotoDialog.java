/*
 * Shows a two-item list: choosing index 0 starts the camera capture intent and any other index
 * starts the gallery pick restricted to images. Each intent is started for result with its own
 * request code, so the activity's onActivityResult can tell the answers apart.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

import com.mianfeia.book.R;

/**
 * Picks a new head picture: the camera or the gallery, started for result (REQUEST_CAMERA,
 * REQUEST_ALBUM) on the activity.
 */
public class SelectPhotoDialog {
    /**
     * Request codes handed back to the activity's onActivityResult; they must not clash with the
     * activity's other request codes.
     */
    public static final int REQUEST_CAMERA = 0x701;
    public static final int REQUEST_ALBUM = 0x702;

    public static SelectPhotoDialog newInstance() {
        return new SelectPhotoDialog();
    }

    public void showDialog(final Activity activity) {
        // A dialog cannot be shown on a missing or finishing activity, so nothing is shown then.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The order matters: index 0 must stay the camera entry, because the click handler tests
        // which == 0.
        String[] items = {activity.getString(R.string.txt_photo_camera), activity.getString(R.string.txt_photo_album)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.txt_photo_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        try {
                            if (which == 0) {
                                // No output URI is passed with this capture intent.
                                activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                            } else {
                                activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), REQUEST_ALBUM);
                            }
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.txt_cancel, null)
                .show();
    }
}
