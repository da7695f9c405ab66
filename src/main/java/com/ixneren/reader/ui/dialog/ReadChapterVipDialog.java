/*
 * Builds an alert for a VIP chapter whose message text depends on which factory made the instance.
 * createWithPrice reuses create and adds the price flag and the two amounts, which show reads to
 * choose the text. The positive button sends the current book's id only when the activity is a
 * ReadActivity holding a book, and it opens the monthly page in every case.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;

import com.ixneren.reader.ui.ReadActivity;
import com.ixneren.reader.ui.ReaderNavigator;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.entity.ShelfBook;

import java.util.Locale;

/**
 * Shown on a VIP chapter the user has not paid for: either the subsidy privilege offer (create) or
 * the VIP price (createWithPrice, prices in yuan). "开通VIP" opens the monthly payment page, after
 * telling the reader (message 1312) to check the reading book's monthly state on its return.
 */
public class ReadChapterVipDialog {
    private String chapterName;
    /**
     * Stays false for instances from create, which selects the subsidy text.
     */
    private boolean withPrice;
    private int vipPrice;
    private int vipMarkPrice;

    public static ReadChapterVipDialog create(String chapterName) {
        ReadChapterVipDialog dialog = new ReadChapterVipDialog();
        dialog.chapterName = chapterName;
        return dialog;
    }

    public static ReadChapterVipDialog createWithPrice(String chapterName, int vipPrice, int vipMarkPrice) {
        ReadChapterVipDialog dialog = create(chapterName);
        dialog.withPrice = true;
        dialog.vipPrice = vipPrice;
        dialog.vipMarkPrice = vipMarkPrice;
        return dialog;
    }

    public AlertDialog show(final Activity activity) {
        String message = "《" + chapterName + "》是VIP章节。\n";
        // The prices are whole ints, so vipPrice 15 and vipMarkPrice 30 give "仅需15元（原价30元）".
        message += withPrice
                ? String.format(Locale.CHINA, "开通VIP即可阅读全站VIP章节，仅需%d元（原价%d元）。", vipPrice, vipMarkPrice)
                : "你已获得VIP补贴特权，开通VIP即可畅读全站VIP章节。";
        return new AlertDialog.Builder(activity)
                .setTitle("VIP章节")
                .setMessage(message)
                .setPositiveButton("开通VIP", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Any other activity, or a reader with no current book, skips the message;
                        // the payment page still opens.
                        ShelfBook book = activity instanceof ReadActivity ? ((ReadActivity) activity).getCurrentShelfBook() : null;
                        if (book != null) {
                            // Takes a pooled Message; msg.obj carries the book id as the value to
                            // check.
                            Message msg = Message.obtain();
                            msg.what = 1312;
                            msg.obj = book.getBookId();
                            MessageCenter.send(msg);
                        }
                        ReaderNavigator.openMonthly(activity);
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
