/*
 * One comment's author name, text and time. The fields have getters only.
 */
package com.ixneren.readerapi.comment.bean;

/**
 * One reader comment on a chapter.
 */
public class CommentItem {
    private String userName;
    private String content;
    private long time;

    public String getUserName() {
        return userName;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
