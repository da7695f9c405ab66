/*
 * Holds the string and number constants shared across the reader: intent extra keys, broadcast
 * action names, storage keys, menu labels and a few mode values. The static final fields set to
 * literals are compile-time constants, so the compiler copies their values into the classes that
 * use them. The static fields that are not final can be reassigned at run time, and every class
 * that reads them sees the change.
 */
package com.ixneren.reader.constants;

public class ReaderConstants {

    public static final int CODE_DEFAULT = 0;
    public static final String ACTION_DOWN_APP = "Down_App_Action";
    public static final String KEY_ADVERT_CACHE = "advtise_cache_data";
    public static final String KEY_WEB_REFRESH = "web_refresh_flag";

    public static final String EXTRA_CHAPTER_INTENT = "ChapterIntent";
    public static final String EXTRA_CHAPTER_KEY = "intentReaderChapterKey";

    public static final String EXTRA_HIGHER_NAME = "higherName";
    public static final String EXTRA_BOOK_ID = "bookId";

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_FROM_PUSH = "frompush";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_URL_SKIP = "url_skip";
    public static final String EXTRA_BOOK_NAME = "bookName";
    public static final String EXTRA_BOOK_DATA = "book_data";
    public static final String EXTRA_IMAGE_URL = "imageurl";
    public static final String EXTRA_AUTHOR_PENNAME = "authorPenname";
    public static final String EXTRA_CHAPTER_ID = "chapterId";
    public static final String EXTRA_KEY_WORD = "key_word";

    //个推推送跳转地址
    public static final String EXTRA_GETUI_URL = "getui_url";
    public static final String EXTRA_OTHER_ACTIVITY = "other_activity";

    public static final String EXTRA_H5_POST_ACTIVITY = "h5_post_activity";
    // 赚积分界面tab选中的位置
    public static final String EXTRA_EARN_INTEGRAL_TAB = "earn_integral_tab_value";

    /**
     * Numbers stored as strings. Compare them with equals rather than ==.
     */
    public static final String VALUE_2 = "2";
    public static final String VALUE_0 = "0";
    public static final String VALUE_1 = "1";

    public static final String MENU_ACCOUNT = "账号";
    public static final String MENU_SETTINGS = "设置";
    public static final String MENU_FEEDBACK = "反馈意见";
    public static final String MENU_MORE = "更多";
    public static final String MENU_WORKS = "作品集";
    /**
     * FLAG_ENABLED and FLAG_MARK are global mutable flags that start false and are shared by every
     * user of this class.
     */
    public static boolean FLAG_ENABLED = false;
    public static String SELECTED_CHAPTER = "selectedChapter";
    public static String CHAPTER_NAME = "chapterName";
    public static int MODE_NONE = 0;
    public static int MODE_ONE = 1;
    /**
     * DEFAULT_MODE copies the value of MODE_ONE, which is 1, when the class loads. Reassigning
     * MODE_ONE later does not change DEFAULT_MODE.
     */
    public static int DEFAULT_MODE = MODE_ONE;

    /**
     * Like the other fields that are not final, this key can be reassigned at run time, so callers
     * read its current value rather than a copy fixed when they were compiled.
     */
    public static String FILE_LENGTH = "fileLength";

    public static String KEY_BUY_RECORD = "BUY_BOOK_RECORD";

    public static String ACTION_SEND_PAD_START = "Send_Pad_Start";
    public static String ACTION_SEND_MOBILE_START = "Send_Mobil_Start";


    public static String KEY_CUSTOM_COLOR = "COSTOM_COLOR";

    public static String KEY_TEXTBOOK = "textbook";

    public static boolean FLAG_MARK = false;

    public static String ACTION_PAY_OK = "PayOk";
    public static String ACTION_CLICK_PAY = "ClickPay";
    public static String ACTION_DOWNLOAD_OK = "DownLoadOk";
}
