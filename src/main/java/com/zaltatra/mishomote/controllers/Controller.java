package com.zaltatra.mishomote.controllers;

import com.zaltatra.mishomote.models.PostModel;
import com.zaltatra.mishomote.models.UserModel;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared state of the app, held in static fields. MainActivity loads the users, followers, likes,
 * following and posts and hands its own maps and lists over, so changes made here are seen by
 * MainActivity and its adapters. The following and follower maps are keyed by uid and the like map
 * by post id; their values are document ids or placeholders and are never read. The current post
 * and user are how screens pass a post or a profile to the next screen.
 */
public class Controller {

    private static HashMap<String, UserModel> usersMap = new HashMap<>();
    private static ArrayList<UserModel> usersList = new ArrayList<>();
    private static ArrayList<UserModel> artistsList = new ArrayList<>();
    private static HashMap<String, String> followerMap = new HashMap<>();
    private static HashMap<String, String> followingMap = new HashMap<>();
    private static HashMap<String, String> likeMap = new HashMap<>();
    private static HashMap<String, PostModel> postsMap = new HashMap<>();
    private static PostModel currentPostModel;
    private static UserModel currentUserModel;

    public static void setUsersMap(HashMap<String, UserModel> usersMap) {
        Controller.usersMap = usersMap;
    }

    /**
     * Null when the uid is not in the users map.
     */
    public static UserModel getUserModel(String uid) {
        return usersMap.get(uid);
    }

    public static ArrayList<UserModel> getUsersList() {
        return usersList;
    }

    public static void setUsersList(ArrayList<UserModel> usersList) {
        Controller.usersList = usersList;
    }

    public static ArrayList<UserModel> getArtistsList() {
        return artistsList;
    }

    public static void setArtistsList(ArrayList<UserModel> artistsList) {
        Controller.artistsList = artistsList;
    }

    public static void setFollowerMap(HashMap<String, String> followerMap) {
        Controller.followerMap = followerMap;
    }

    public static boolean isFollower(String uid) {
        return followerMap.containsKey(uid);
    }

    public static void setFollowingMap(HashMap<String, String> followingMap) {
        Controller.followingMap = followingMap;
    }

    public static boolean isFollowing(String uid) {
        return followingMap.containsKey(uid);
    }

    /**
     * The id of the new following_map document is not known here, so a placeholder value is
     * stored; only the key is ever read.
     */
    public static void addFollowing(String uid) {
        followingMap.put(uid, "TEMP");
    }

    public static void removeFollowing(String uid) {
        followingMap.remove(uid);
    }

    public static void setLikeMap(HashMap<String, String> likeMap) {
        Controller.likeMap = likeMap;
    }

    public static boolean isLiked(String postId) {
        return likeMap.containsKey(postId);
    }

    /**
     * Stores a placeholder for the like document id, as MainActivity.recordLike does.
     */
    public static void addLike(String postId) {
        likeMap.put(postId, "TEMP");
    }

    public static void removeLike(String postId) {
        likeMap.remove(postId);
    }

    public static void setPostsMap(HashMap<String, PostModel> postsMap) {
        Controller.postsMap = postsMap;
    }

    public static PostModel getPostModel(String postId) {
        return postsMap.get(postId);
    }

    public static PostModel getCurrentPostModel() {
        return currentPostModel;
    }

    public static void setCurrentPostModel(PostModel currentPostModel) {
        Controller.currentPostModel = currentPostModel;
    }

    public static UserModel getCurrentUserModel() {
        return currentUserModel;
    }

    public static void setCurrentUserModel(UserModel currentUserModel) {
        Controller.currentUserModel = currentUserModel;
    }

    /**
     * The image URL of the signed-in user's entry in the users map, or null when that user is not
     * in the map.
     */
    public static String getProfilePicture() {
        UserModel userModel = usersMap.get(FirebaseAuth.getInstance().getCurrentUser().getUid());
        if (userModel == null) {
            return null;
        }
        return userModel.getImageUrl();
    }
}
