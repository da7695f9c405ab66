package com.ixneren.reader.ui.util;

import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.ShelfBookGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shelf's select mode: which books are selected (by id), and the unread counts of groups.
 */
public class ShelfHelper {
    private static final Map<String, ShelfBook> selected = new LinkedHashMap<>();

    public static synchronized boolean isBookSelected(ShelfBook book) {
        return book != null && selected.containsKey(book.getBookId());
    }

    public static synchronized void setBookSelected(ShelfBook book, boolean select) {
        if (select) {
            selected.put(book.getBookId(), book);
        } else {
            selected.remove(book.getBookId());
        }
    }

    public static synchronized void selectAll(List<ShelfBook> books) {
        for (ShelfBook book : books) {
            selected.put(book.getBookId(), book);
        }
    }

    public static synchronized void clearSelection() {
        selected.clear();
    }

    /** The selected books in the order they were selected. */
    public static synchronized List<ShelfBook> getSelectedBooks() {
        return new ArrayList<>(selected.values());
    }

    /**
     * Every book of the shelf items is selected: loose books and the books of groups, except the
     * recommend group's (select-all leaves those out). False for a shelf with no such book.
     */
    public static synchronized boolean isAllSelected(List<IBook> items) {
        int count = 0;
        if (items != null) {
            for (IBook item : items) {
                List<ShelfBook> books = new ArrayList<>();
                if (item instanceof ShelfBook) {
                    books.add((ShelfBook) item);
                } else if (item instanceof ShelfBookGroup
                        && !GlobalConstants.RECOMMEND_GROUP_ID.equals(((ShelfBookGroup) item).getGroupId())) {
                    books.addAll(((ShelfBookGroup) item).getBooks());
                }
                for (ShelfBook book : books) {
                    if (!selected.containsKey(book.getBookId())) {
                        return false;
                    }
                    count++;
                }
            }
        }
        return count > 0;
    }

    /** How many books of the shelf group have chapters not read yet. */
    public static int getUnreadCount(String groupId) {
        ShelfBookGroup group = ShelfBookManager.getInstance().getGroup(groupId);
        int count = 0;
        if (group != null) {
            for (ShelfBook book : group.getBooks()) {
                if (book.getUpdateCount() > 0) {
                    count++;
                }
            }
        }
        return count;
    }
}
