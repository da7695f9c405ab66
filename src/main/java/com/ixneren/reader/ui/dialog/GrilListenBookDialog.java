/*
 * Builds and shows an alert that offers listening to a book, with its cover above the buttons, and
 * forwards each choice to the Callback. Each button reaches its own callback method, and the
 * dismiss listener calls onDismiss after every close. A button press therefore produces two calls:
 * the button's method first, then onDismiss. The shown AlertDialog is returned so the caller can
 * close it.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Offers listening to the book: "去听书" (onListen), "取消" (onCancel) or "不再提醒" (onConfirm);
 * onDismiss follows every close.
 */
public class GrilListenBookDialog {

    /**
     * Every method is called without a null check, so a Callback must always be passed to
     * newInstance.
     */
    public interface Callback {
        void onCancel();

        void onListen();

        void onDismiss();

        void onConfirm();
    }

    private String bookName;
    private String bookImgUrl;
    private Callback callback;

    public static GrilListenBookDialog newInstance(String bookName, String bookImgUrl, Callback callback) {
        GrilListenBookDialog dialog = new GrilListenBookDialog();
        dialog.bookName = bookName;
        dialog.bookImgUrl = bookImgUrl;
        dialog.callback = callback;
        return dialog;
    }

    public AlertDialog show(Activity activity) {
        ImageView cover = new ImageView(activity);
        cover.setAdjustViewBounds(true);
        // The cover height is capped at 160 dp in pixels; for example, density 2.0 gives 320 px.
        // adjustViewBounds keeps the image's aspect ratio within that cap.
        cover.setMaxHeight((int) (160 * activity.getResources().getDisplayMetrics().density));
        // The image is requested only when there is a URL and the loader has been set up;
        // otherwise the view stays empty.
        if (bookImgUrl != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(bookImgUrl, cover);
        }
        return new AlertDialog.Builder(activity)
                .setTitle("听书")
                .setMessage("《" + bookName + "》可以听啦，边听边看更轻松！")
                .setView(cover)
                .setPositiveButton("去听书", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onListen();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onCancel();
                    }
                })
                .setNeutralButton("不再提醒", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onConfirm();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // Runs on every close, whether from a button, back or a tap outside the
                        // dialog.
                        callback.onDismiss();
                    }
                })
                .show();
    }
}
