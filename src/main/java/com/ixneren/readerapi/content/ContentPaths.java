package com.ixneren.readerapi.content;

import com.ixneren.readerapi.common.GlobalConstants;

import java.io.File;

/**
 * Where the app keeps its files: the image cache, and per book a folder of chapter files
 * (GlobalConstants.BOOK_PATH/bookId/chapterId + BOOK_FILE_EXT).
 */
public class ContentPaths {
    /** Disk cache of downloaded images. */
    public static String cachePath = GlobalConstants.ROOT_PATH + File.separator + "cache";

    public static File getBookDir(String bookId) {
        return new File(GlobalConstants.BOOK_PATH, bookId);
    }

    public static File getChapterFile(String bookId, String chapterId) {
        return new File(getBookDir(bookId), chapterId + GlobalConstants.BOOK_FILE_EXT);
    }

    /** Removes a book's folder with its chapter files; true when nothing of it is left. */
    public static boolean deleteBookFiles(String bookId) {
        return bookId != null && !bookId.isEmpty() && delete(getBookDir(bookId));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
