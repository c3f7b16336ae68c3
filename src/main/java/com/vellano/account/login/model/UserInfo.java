package com.vellano.account.login.model;

import android.graphics.Bitmap;

/**
 * 账号用户信息。App 的代码按 id、uid、nickName、userName、avatarUrl、avatar、gender 读写的是同一份数据。
 */
public class UserInfo {
    public boolean visitor;
    public long userId;
    public int platformUserId;
    public String nickname;
    public String username;
    public String faceIcon;
    public String smallFaceIcon;
    public String middleFaceIcon;
    public String originalFaceIcon;
    public String signature;
    public String mail;
    public String birthday;
    public String province;
    public String city;
    public String phoneCountryCode;
    public String phoneNumber;
    public String qq;
    public String website;
    public int accountType;
    public int sex;
    public Bitmap avatarBitmap;

    public String getNickName() {
        return nickname;
    }

    public void setNickName(String nickName) {
        nickname = nickName;
    }

    public String getUserName() {
        return username;
    }

    public void setUserName(String userName) {
        username = userName;
    }

    public long getId() {
        return userId;
    }

    public long getUid() {
        return userId;
    }

    public String getAvatarUrl() {
        return faceIcon;
    }

    public void setAvatarUrl(String avatarUrl) {
        faceIcon = avatarUrl;
    }

    public String getAvatar() {
        return faceIcon;
    }

    public int getGender() {
        return sex;
    }

    public void setGender(int gender) {
        sex = gender;
    }
}
