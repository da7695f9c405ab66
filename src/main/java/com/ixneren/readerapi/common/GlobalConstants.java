package com.ixneren.readerapi.common;

import android.os.Environment;

import java.io.File;

/**
 * Keys, folders and ids shared by the app. Folders live on external storage under ROOT_PATH.
 */
public class GlobalConstants {
    /** DataCache key of the signed-in account. */
    public static final String ACCOUNT_DATA_KEY = "account_data_key";
    /** Shelf group that holds the server's recommended books. */
    public static final String RECOMMEND_GROUP_ID = "freebook_recommend";

    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "MianFeiBook";
    /** Folder the database copy is exported to. */
    public static final String STORAGE_DIR = ROOT_PATH + File.separator + "export";
    /** Book folders: BOOK_PATH/bookId/chapterId + BOOK_FILE_EXT. */
    public static final String BOOK_PATH = ROOT_PATH + File.separator + "books";
    public static final String BOOK_FILE_EXT = ".txt";
    /** A book's catalogue file in its folder. */
    public static final String CATALOG_FILE_NAME = "catalog.json";
    /** Downloaded ad GIFs. */
    public static final String GIF_PATH = ROOT_PATH + File.separator + "gif";
    /** Prefix of downloaded APK files (hash + ".apk" is appended). */
    public static final String APK_PATH_PREFIX = ROOT_PATH + File.separator + "apk" + File.separator;

    public enum ListenType {
        READ_LISTEN_BOOK, READ_MENU_LISTEN_BOOK, READ_DIALOG_LISTEN_BOOK
    }
}
