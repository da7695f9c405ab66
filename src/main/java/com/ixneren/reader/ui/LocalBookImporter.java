package com.ixneren.reader.ui;

import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.reader.ui.view.FileCache;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Puts local TXT files on the shelf: the book id is the file's path, the name the file name
 * without ".txt"; the charset, the chapter headings (the first and last chapter ids kept on the book) and the
 * line index come from FileCache, and a file that cannot be read in its charset is left out.
 */
public class LocalBookImporter {

    public static boolean isTxtFile(File file) {
        return file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".txt") && file.length() > 0;
    }

    public static String bookName(File file) {
        String name = file.getName();
        return name.substring(0, name.length() - 4);
    }

    /**
     * The shelf book of a TXT file, or null when the file cannot be read.
     */
    public static ShelfBook toShelfBook(File file) {
        String path = file.getAbsolutePath();
        String charset = FileCache.normalizeCharset(FileCache.detectCharset(path));
        StringBuffer lineIndex = FileCache.buildLineIndex(path, charset);
        if (lineIndex == null) {
            return null;
        }
        ShelfBook book = new ShelfBook();
        book.setBookId(path);
        book.setBookName(bookName(file));
        book.setAuthorName("");
        book.setCustomBookType(IBook.BookType.Type_Txt);
        book.setGroupId("");
        book.setLastReadTime(System.currentTimeMillis());
        List<String> chapters = FileCache.findChapters(path, charset);
        if (!chapters.isEmpty()) {
            book.setFirstChapter(chapterId(chapters.get(0)));
            book.setLastChapter(chapterId(chapters.get(chapters.size() - 1)));
        }
        return book;
    }

    /**
     * A chapter's id in the reader is its character offset: "第一章 开端\n,120" gives "120".
     */
    private static String chapterId(String entry) {
        return entry.substring(entry.lastIndexOf(',') + 1);
    }

    /**
     * Adds the files not yet on the shelf; returns how many books were added. Runs file reads
     * and database writes, so callers use a worker thread.
     */
    public static int importFiles(List<File> files) {
        ShelfBookManager manager = ShelfBookManager.getInstance();
        List<ShelfBook> books = new ArrayList<>();
        for (File file : files) {
            if (manager.isInShelf(file.getAbsolutePath())) {
                continue;
            }
            ShelfBook book = toShelfBook(file);
            if (book != null) {
                books.add(book);
            }
        }
        if (!books.isEmpty()) {
            manager.addBooks(books);
        }
        return books.size();
    }
}
