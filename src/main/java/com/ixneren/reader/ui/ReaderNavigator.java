/*
 * Static helpers that open the app's screens: the reader, book detail, chapter contents, the
 * earn-integral and integral shop pages, the monthly page, home and a payment page. Reader
 * launches flow from the two convenience methods into startReaderWithFlags. That method builds the
 * intent through buildReaderIntent and createReadIntent, then binds it to ReadActivity. No state
 * is kept; each call only builds an intent and starts it on the given context.
 */
package com.ixneren.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixneren.reader.monthly.MonthlyActivity;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.ui.view.MiGuPayActivity;
import com.ixneren.reader.ui.view.StartNewWebActivity;
import com.ixneren.readerapi.entity.BookDetail;
import com.ixneren.readerapi.entity.Chapter;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ReadIntent;
import com.ixneren.readerapi.entity.SOURCE_TYPE;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.network.UrlManager;

public class ReaderNavigator {

    /**
     * Does nothing when the context is not an Activity, for example an application context.
     */
    public static void startMiGuPay(Context context, Chapter chapter){
        if(context instanceof Activity) {
            context.startActivity(MiGuPayActivity.createIntent(context, chapter));
        }
    }

    /**
     * Uses ST_BOOKINTRODUCTION as the source type and no payment-dialog flag.
     */
    public static void startReader(Context context, ShelfBook shelfBook, String chapterId){
        startReaderWithFlags(context, shelfBook, chapterId, SOURCE_TYPE.ST_BOOKINTRODUCTION, false);
    }

    public static void startReaderWithType(Context context, ShelfBook shelfBook, String chapterId, SOURCE_TYPE sourceType){
        startReaderWithFlags(context, shelfBook, chapterId, sourceType, false);
    }

    public static void startReaderWithFlags(Context context, ShelfBook shelfBook, String chapterId, SOURCE_TYPE sourceType, boolean mShowDialog){
        Intent intent = buildReaderIntent(chapterId, shelfBook, sourceType, mShowDialog);
        // buildReaderIntent leaves the target class unset, so it is bound here before starting.
        intent.setClass(context, ReadActivity.class);
        context.startActivity(intent);
    }

    public static Intent buildReaderIntent(String chapterId, ShelfBook shelfBook, SOURCE_TYPE sourceType, boolean mShowDialog) {
        ReadIntent readIntent = createReadIntent(chapterId, shelfBook, sourceType, mShowDialog);
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        // NEW_TASK lets a non-Activity context start the reader; CLEAR_TOP removes activities
        // above an existing instance in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The whole ReadIntent travels as one Serializable under "ChapterIntent", so the receiving
        // side must read that same key.
        bundle.putSerializable("ChapterIntent", readIntent);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Builds the ReadIntent from the arguments, then, for text-type shelf books, overrides the
     * source type depending on whether a chapter was given. Example: a Txt book with a null
     * chapterId gets chapterId "" and ST_LOCALFILE_TXT. With chapterId "12" it keeps "12" and gets
     * ST_LOCALFILE_TXT_DIRECTORY, whatever sourceType was passed.
     */
    public static ReadIntent createReadIntent(String chapterId, ShelfBook shelfBook, SOURCE_TYPE sourceType, boolean mShowDialog) {
        ReadIntent readIntent = new ReadIntent();
        readIntent.setChapterId(chapterId);
        readIntent.setSourceType(sourceType);
        readIntent.setShelfBook(shelfBook);
        readIntent.setmDumpToMiGuPay(mShowDialog);
        if (shelfBook != null) {
            readIntent.setShelfBook(shelfBook);
            // Only books whose type equals the Type_Txt ordinal take this branch; other books keep
            // the caller's sourceType.
            if (shelfBook.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
                if (TextUtils.isEmpty(chapterId)) {
                    // Null and empty chapter ids both end up as the empty string.
                    readIntent.setChapterId("");
                    readIntent.setSourceType(SOURCE_TYPE.ST_LOCALFILE_TXT);
                } else {
                    readIntent.setSourceType(SOURCE_TYPE.ST_LOCALFILE_TXT_DIRECTORY);
                }
            }
        }
        return readIntent;
    }


    public static void openBookDetailById(Context context, String id){
        context.startActivity(BookDetailActivity.createIntentById(context, id));
    }

    /**
     * Returns true only when a book id could be extracted from the URL and the detail page was
     * started; otherwise nothing is opened.
     */
    public static boolean openBookDetailFromUrl(Context context, String url){
        String bookId = UrlManager.getDetailPageBookId(url);
        if(!TextUtils.isEmpty(bookId)){
            openBookDetailById(context, bookId);
            return true;
        }else{
            return false;
        }
    }

    /** Opens natively what a web page links to (a book detail page); false leaves the URL to the caller. */
    public static boolean handleUrl(Context context, String url){
        return openBookDetailFromUrl(context, url);
    }

    public static void openBookDetail(Context context, BookDetail detail){
        context.startActivity(BookDetailActivity.createIntent(context, detail));
    }

    public static void openChapterContent(Context context, ShelfBook shelfBook){
        Intent intent = new Intent(context, ChapterContentActivity.class);
        intent.putExtra("book_data", shelfBook);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void openEarnIntegral(Context context, String tab){
        Intent intent = new Intent(context, EarnIntegralActivity.class);
        // The tab extra is omitted for a null or empty tab, so the screen gets no tab value at
        // all.
        if (!TextUtils.isEmpty(tab)) {
            intent.putExtra("earn_integral_tab_value", tab);
        }
        context.startActivity(intent);
        // The transition is overridden right after starting, so it applies to this launch.
        GlobalApp.getInstance().overrideActivityTransition(context);
    }

    public static void openIntegralShop(Context context){
        String integralShopUrl = UrlManager.getIntegralShopUrl();
        Intent integralIntent = new Intent(context, StartNewWebActivity.class);
        // The shop URL goes through getCommonUrl before being handed to the web screen under
        // "url".
        integralIntent.putExtra("url", UrlManager.getCommonUrl(integralShopUrl));
        context.startActivity(integralIntent);
    }

    public static void openMonthly(Context context){
        Intent intent = new Intent(context, MonthlyActivity.class);
        context.startActivity(intent);
    }

    /** The user's VIP page is the monthly payment page. */
    public static void openMyVip(Context context){
        openMonthly(context);
    }

    public static void openHome(Context context){
        context.startActivity(FrameActivity.instance(context, -1));
    }
}
