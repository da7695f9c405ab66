/*
 * Holds the texts, colour and callback given to newInstance and builds an AlertDialog in show,
 * routing the negative button to onCancel and the positive one to onConfirm. Closing it any other
 * way, such as back press or an outside touch, calls neither method.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A plain question with a cancel and a confirm button; the cancel text takes the given colour.
 */
public class SampleConfirmDialog {

    public interface Callback {
        void onCancel();

        void onConfirm();
    }

    private String title;
    private String message;
    private String cancelText;
    private String okText;
    /**
     * A colour value passed straight to setTextColor, not a resource id.
     */
    private int cancelColor;
    private Callback callback;

    public static SampleConfirmDialog newInstance(String title, String message, String cancelText, String okText,
                                                  int cancelColor, Callback callback) {
        SampleConfirmDialog dialog = new SampleConfirmDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.cancelText = cancelText;
        dialog.okText = okText;
        dialog.cancelColor = cancelColor;
        dialog.callback = callback;
        return dialog;
    }

    public AlertDialog show(Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // callback is used without a null check, so newInstance must be given one.
                        callback.onCancel();
                    }
                })
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onConfirm();
                    }
                })
                .show();
        // AlertDialog creates its buttons only when it is shown, so this lookup has to follow
        // show(); before it, getButton returns null.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(cancelColor);
        return dialog;
    }
}
