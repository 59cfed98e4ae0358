package com.zaltatra.mishomote.models;

import android.net.Uri;

import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One post as read from the "posts" collection. The counts are kept as Long, the way Firestore
 * returns whole numbers, and the image is held as the Uri of its download URL.
 */
public class PostModel {

    private String userId;
    private String postId;
    private boolean artwork;
    private String artworkType;
    private String caption;
    private Long commentCount;
    private Long likeCount;
    private Long shareCount;
    private Timestamp postDate;
    private Uri imageUri;
    private boolean paused;

    public PostModel(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setArtwork(boolean artwork) {
        this.artwork = artwork;
    }

    public String getArtworkType() {
        return artworkType;
    }

    public void setArtworkType(String artworkType) {
        this.artworkType = artworkType;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Long getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    public Long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public void setShareCount(long shareCount) {
        this.shareCount = shareCount;
    }

    public void setPostDate(Timestamp postDate) {
        this.postDate = postDate;
    }

    /**
     * The post date for display, for example "5 Mar 2021".
     */
    public String getPostDateString() {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(postDate.toDate());
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Adds one to the local like count only; the stored like_count is changed separately.
     */
    public void incrementLikes() {
        likeCount = likeCount + 1;
    }

    /**
     * Takes one from the local like count only; the stored like_count is changed separately.
     */
    public void decrementLikes() {
        likeCount = likeCount - 1;
    }
}
