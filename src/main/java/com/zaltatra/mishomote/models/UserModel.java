/*
 * A mutable holder with a getter and setter for each field, except joinDate, which has only a
 * setter. No setter checks its value or touches another field, so setting dob leaves strDob
 * unchanged, and the reverse.
 */
package com.zaltatra.mishomote.models;

import com.google.firebase.Timestamp;

/**
 * One user as read from a "users/{uid}" document. name holds the "username" field. strDob is the
 * date of birth as the text shown in the profile editor, kept apart from the dob Timestamp.
 */
public class UserModel {

    private String uid;
    /**
     * displayName is separate from name. registration.EditProfileActivity writes it as
     * display_name and also sets it as the Auth display name.
     */
    private String displayName;
    private String name;
    private String surname;
    private String city;
    private String province;
    /**
     * May be null. A new account is written with a null image_url, and
     * Controller.getProfilePicture returns this value as it is.
     */
    private String imageUrl;
    private Timestamp dob;
    private String strDob;
    private String gender;
    /**
     * following and followers are boxed Long, matching the whole numbers Firestore returns. A user
     * read without a count holds null here, and unboxing that into a long throws
     * NullPointerException.
     */
    private Long following;
    private Long followers;
    /**
     * registration.EditProfileActivity writes acc_type as the spinner's selected item, so the
     * value is whatever text that spinner shows.
     */
    private String accType;
    private Timestamp joinDate;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Timestamp getDob() {
        return dob;
    }

    public void setDob(Timestamp dob) {
        this.dob = dob;
    }

    public String getStrDob() {
        return strDob;
    }

    public void setStrDob(String strDob) {
        this.strDob = strDob;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Long getFollowing() {
        return following;
    }

    public void setFollowing(Long following) {
        this.following = following;
    }

    public Long getFollowers() {
        return followers;
    }

    public void setFollowers(Long followers) {
        this.followers = followers;
    }

    public String getAccType() {
        return accType;
    }

    public void setAccType(String accType) {
        this.accType = accType;
    }

    /**
     * joinDate has a setter only, so it is written but never read back through this class.
     */
    public void setJoinDate(Timestamp joinDate) {
        this.joinDate = joinDate;
    }
}
