package com.zaltatra.mishomote.models;

import com.google.firebase.Timestamp;

/**
 * One document of a user's "notifications" collection. uid is the sender, postUid the post the
 * notification is about, and type one of "follow", "like" or "comment".
 */
public class NotificationModel {

    private String notificationId;
    private String postUid;
    private String uid;
    private String type;
    private String description;
    private Timestamp date;
    private boolean viewed;

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setPostUid(String postUid) {
        this.postUid = postUid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }
}
