/*
 * A plain holder filled through its setters. Nothing in the class checks a value or derives one
 * field from another.
 */
package com.zaltatra.mishomote.models;

import com.google.firebase.Timestamp;

/**
 * One comment on a post. userId is the author and description the comment text.
 */
public class CommentModel {

    /**
     * postId has a setter but no getter, as date does, so neither can be read back through this
     * class.
     */
    private String postId;
    private String userId;
    private String description;
    private Timestamp date;

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }
}
