/*
 * Builds and shows a dialog only when a visible cached ad exists, stacking a header line, the
 * inflated chapter ad view and a continue button in a vertical layout. create only stores the four
 * header values, and show builds the views, registers the instance with AdActivityManager and
 * shows the dialog. Ad action, ad close and the button all call dismiss, and the dismiss listener
 * sends every closing into release. release unregisters the instance and clears activity, which is
 * shared state that makes it run once.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.ads.AdvertManager;
import com.ixneren.ads.bean.AdvertData;
import com.ixneren.ads.listener.ChapterContentClickListener;
import com.ixneren.ads.manager.AdActivityManager;
import com.ixneren.ads.view.AdvtisementChapterContentView;
import com.mianfeia.book.R;

/**
 * The insert page between chapters: the reading-page ad (AdvtisementChapterContentView, slot GG-31)
 * under the book and chapter names, with "继续阅读". Shows nothing while no ad is cached.
 */
public class ReadChapterAdDialog implements AdActivityManager.ActivityAd {
    private String bookName;
    private String author;
    private String chapterName;
    private boolean vipChapter;
    private Activity activity;
    private Dialog dialog;

    public static ReadChapterAdDialog create(String bookName, String author, String chapterName, boolean vipChapter) {
        ReadChapterAdDialog adDialog = new ReadChapterAdDialog();
        adDialog.bookName = bookName;
        adDialog.author = author;
        adDialog.chapterName = chapterName;
        adDialog.vipChapter = vipChapter;
        return adDialog;
    }

    public Dialog show(Activity activity) {
        AdvertData advert = AdvertManager.getCachedAd(true);
        // With no ad or an invisible one, this returns null before activity or dialog are set, so
        // callers must check for null.
        if (advert == null || !advert.isVisible()) {
            return null;
        }
        this.activity = activity;
        // Turns 16 dp into pixels, so a density of 2.0 gives 32 px on each side.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        TextView header = new TextView(activity);
        // With vipChapter set, this gives "《name》 author" on the first line and "chapter · VIP章节"
        // on the second.
        header.setText("《" + bookName + "》 " + author + "\n" + chapterName + (vipChapter ? " · VIP章节" : ""));
        content.addView(header);
        // Passing content with attachToRoot false applies the layout's params without adding the
        // view, which is added later. The cast requires the layout's root to be this view type.
        AdvtisementChapterContentView adView = (AdvtisementChapterContentView) LayoutInflater.from(activity)
                .inflate(R.layout.read_chapter_ad_view, content, false);
        adView.setOnChapterContentViewOnClickListener(new ChapterContentClickListener() {
            @Override
            public void onAdAction() {
                // The listeners read the dialog field at click time; it is assigned below before
                // show, so it is set once any click can arrive.
                dialog.dismiss();
            }

            @Override
            public void onClose() {
                dialog.dismiss();
            }
        });
        content.addView(adView);
        Button next = new Button(activity);
        next.setText("继续阅读");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        content.addView(next);

        dialog = new Dialog(activity);
        dialog.setContentView(content);
        // Whatever closes the dialog, including back press, ends in release.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                release();
            }
        });
        // Registered before showing; release is the only place here that removes it.
        AdActivityManager.add(activity, this);
        dialog.show();
        return dialog;
    }

    @Override
    public void release() {
        if (activity == null) {
            return;
        }
        AdActivityManager.remove(activity, this);
        activity = null;
        // When release is called from outside while the dialog is up, this closes it; its listener
        // re-enters release and stops at the null check.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
