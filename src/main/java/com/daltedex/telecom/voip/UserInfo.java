/*
 * Carries a user's name, phone number, password and auth token. The phone number is the only field
 * that can change after construction.
 */
package com.daltedex.telecom.voip;

public class UserInfo {
    String mUserName;
    String mPassword;
    String mAuthToken;
    String mPhoneNumber;

    public UserInfo(String userName, String phoneNum, String password, String authToken) {
        this.mUserName = userName;
        this.mPassword = password;
        this.mAuthToken = authToken;
        this.mPhoneNumber = phoneNum;
    }

    /**
     * Copies each field into a new String, so every field of the source must be non-null; new
     * String with a null argument throws NullPointerException.
     */
    public UserInfo(UserInfo userInfo) {
        this.mUserName = new String(userInfo.mUserName);
        this.mPassword = new String(userInfo.mPassword);
        this.mAuthToken = new String(userInfo.mAuthToken);
        this.mPhoneNumber = new String(userInfo.mPhoneNumber);
    }

    /**
     * Lets the phone number be set after construction, while the name and credentials stay fixed.
     */
    public void setPhoneNumber(String mPhoneNumber) {
        this.mPhoneNumber = mPhoneNumber;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
