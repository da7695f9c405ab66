package com.ixneren.readerapi.utils;

import com.ixneren.readerapi.common.GlobalConstants;

import java.io.File;

/**
 * Start-up work shared by the application and the splash: makes the app's folders on external
 * storage (books, ad GIFs, APKs, exports) when the storage is writable.
 */
public class StartupHelper {
    public static boolean init() {
        if (!AppUtils.isSdCardWritable()) {
            return false;
        }
        boolean ok = true;
        for (String path : new String[]{GlobalConstants.ROOT_PATH, GlobalConstants.BOOK_PATH,
                GlobalConstants.GIF_PATH, GlobalConstants.APK_PATH_PREFIX, GlobalConstants.STORAGE_DIR}) {
            File dir = new File(path);
            ok &= dir.isDirectory() || dir.mkdirs();
        }
        return ok;
    }
}
