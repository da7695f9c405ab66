/*
 * Shows a progress dialog built in code over an activity and removes it on request. show builds a
 * new Dialog only when none is showing and keeps it in the dialog field. dismiss closes it and
 * forgets it, so the same instance can be shown again later. dismissQuietly lets a close go
 * through even when the activity's window has already gone.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mianfeia.book.R;

/**
 * A small non-cancelable spinner with a message, shown over an activity while something loads.
 */
public class LoadingDialog {
    private final String message;
    private Dialog dialog;

    private LoadingDialog(String message) {
        this.message = message;
    }

    public static LoadingDialog newInstance(String message) {
        return new LoadingDialog(message);
    }

    public void show(Activity activity) {
        // A finishing activity or a dialog that is already up makes show return, so repeated calls
        // on one instance do not stack spinners.
        if (activity == null || activity.isFinishing() || isShowing()) {
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 20 dp in pixels, for example 40 px at density 2.0; the text gets half of it as top
        // padding.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundResource(R.drawable.loading_dialog_bg);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setTextColor(activity.getResources().getColor(android.R.color.white));
        // A null or empty message falls back to the generic loading text.
        text.setText(TextUtils.isEmpty(message) ? activity.getString(R.string.txt_loading) : message);
        text.setPadding(0, pad / 2, 0, 0);
        layout.addView(text);
        dialog = new Dialog(activity, R.style.LoadingDialogTheme);
        // Back cannot close it; only dismiss can.
        dialog.setCancelable(false);
        dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dismissQuietly(dialog);
            // Cleared so that isShowing returns false and a later show builds a fresh dialog.
            dialog = null;
        }
    }

    /** Dismisses the dialog; one whose window is already gone with its activity is let be. */
    static void dismissQuietly(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // the window is already gone with its activity
        }
    }
}
