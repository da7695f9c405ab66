/*
 * Creates a WebViewController, hooks its JS callback so CLOSE_DIALOG dismisses, then sizes a
 * title-less, bottom-anchored dialog, shows it and only then loads the url. The dialog field is
 * shared by showDialog, isDialogShowing and dismiss. dismiss sets it to null, so after it
 * isDialogShowing is false and a second dismiss does nothing.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.ixneren.reader.ui.view.WebViewCallbackAdapter;
import com.ixneren.reader.ui.view.WebViewController;

/**
 * A web page floating over the current screen (jsCommonShowDialog). height: a share of the screen
 * height when at most 1, else dp; missing (NaN) or not positive gives 60% of the screen. The page
 * closes it through the bridge (jsCommonCloseDialog), which dispatches CLOSE_DIALOG.
 */
public class WebDialog {
    private final String url;
    private final double height;
    private Dialog dialog;

    private WebDialog(String url, double height) {
        this.url = url;
        this.height = height;
    }

    public static WebDialog newInstance(String url, double height) {
        return new WebDialog(url, height);
    }

    public void showDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        WebViewController web = new WebViewController(activity);
        web.setWebViewCallback(new WebViewCallbackAdapter() {
            @Override
            public boolean onJsCall(WebViewController.JsFun fun, String params) {
                if (fun == WebViewController.JsFun.CLOSE_DIALOG) {
                    dismiss();
                    // true marks the call as handled; every other function returns false.
                    return true;
                }
                return false;
            }
        });
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        int h;
        // The NaN test must come first: NaN fails both comparisons, so it would fall to the dp
        // branch, where (int) NaN is 0 and the window would get zero height.
        if (Double.isNaN(height) || height <= 0) {
            h = (int) (screen * 0.6);
        } else if (height <= 1) {
            h = (int) (screen * height);
        } else {
            // dp times density, capped at the screen height: on a 2000 px screen at density 3, 300
            // gives 900 px and 1000 gives 3000, capped to 2000.
            h = Math.min(screen, (int) (height * activity.getResources().getDisplayMetrics().density));
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout params only size the content; the window itself is sized below.
        dialog.setContentView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Full width at height h, so with bottom gravity the page rises h pixels from the
            // screen's bottom edge.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, h);
        }
        dialog.show();
        // The URL is loaded after the dialog is shown.
        web.loadUrl(url);
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            LoadingDialog.dismissQuietly(dialog);
            dialog = null;
        }
    }
}
