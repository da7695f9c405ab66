/*
 * Requests a chapter's comments through RecommendRequest and keeps each successful list in a map
 * keyed by chapter id. Every reply is reported to each registered listener. getComments reads from
 * that map and clear empties it.
 */
package com.ixneren.readerapi.comment;

import com.ixneren.readerapi.comment.bean.CommentItem;
import com.ixneren.readerapi.network.request.BaseRequest;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the readers' comments of the chapter being read from the server, keeps them per chapter
 * and tells its listeners (the reading screen) when they arrive.
 */
public class CommentManager {

    public interface CommentListener {
        void onCommentsLoaded(boolean success, String bookId, String chapterName, List<CommentItem> items);

        /** commentCount: the number of comments the chapter now has. */
        void onPageDataChanged(String bookId, String chapterId, int commentCount);

        void onCommentSubmitted(boolean success, String bookId, String chapterId, String description);
    }

    /** The server's answer: code 0 and the chapter's comments, newest first. */
    public static class CommentList {
        /**
         * The code starts at -1, so a reply that leaves it unset counts as a failure.
         */
        private int code = -1;
        private List<CommentItem> comments;
    }

    private static final CommentManager instance = new CommentManager();
    /**
     * Uses a copy-on-write list, so a listener that removes itself during a callback does not
     * disturb the loop in onResponse.
     */
    private final List<CommentListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by chapter id alone; the book id is not part of the key.
     */
    private final Map<String, List<CommentItem>> comments = new HashMap<>();

    public static CommentManager getInstance() {
        return instance;
    }

    public void addListener(CommentListener listener) {
        // Adding the same listener twice is ignored, so no listener is called twice for one reply.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CommentListener listener) {
        listeners.remove(listener);
    }

    /** Forgets every loaded chapter's comments. */
    public void clear() {
        comments.clear();
    }

    /** The chapter's loaded comments; empty until loaded. */
    public List<CommentItem> getComments(String chapterId) {
        List<CommentItem> list = comments.get(chapterId);
        // Returns a new empty list when nothing is loaded, so writing to it does not touch the
        // cache. A loaded list is the stored list itself.
        return list == null ? new ArrayList<CommentItem>() : list;
    }

    public void loadComments(final String bookId, final String chapterId, final String chapterName) {
        final Map<String, String> query = new HashMap<>();
        query.put("bookid", bookId);
        query.put("chapterid", chapterId);
        RecommendRequest.send(CommentList.class, new ResponseCallback<CommentList>() {
            @Override
            public void onResponse(CommentList data, RequestDataException e) {
                // Success needs no error, a body and code 0. A successful reply without a comments
                // list yields an empty list.
                boolean success = e == null && data != null && data.code == 0;
                List<CommentItem> items = success && data.comments != null ? data.comments : new ArrayList<CommentItem>();
                // On failure, any earlier list for the chapter stays in the map.
                if (success) {
                    comments.put(chapterId, items);
                }
                for (CommentListener listener : listeners) {
                    // Each listener gets onCommentsLoaded. On success it also gets
                    // onPageDataChanged with the list size, for example 12 for 12 comments.
                    listener.onCommentsLoaded(success, bookId, chapterName, items);
                    if (success) {
                        listener.onPageDataChanged(bookId, chapterId, items.size());
                    }
                }
            }
        }, BaseRequest.GET, "/cx/comments", query);
    }
}
