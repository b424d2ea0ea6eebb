/*
 * Holds a signed-in user; platform is stored but has no getter.
 */
package com.cherish.sdk.social.entities;

/**
 * Stand-in (see SocialHelper): the signed-in user and the platform it came from.
 */
public class ThirdInfoEntity {
    private final String platform;
    private final String openId;
    private final String nickname;
    private final String avatar;

    public ThirdInfoEntity(String platform, String openId, String nickname, String avatar) {
        this.platform = platform;
        this.openId = openId;
        this.nickname = nickname;
        this.avatar = avatar;
    }

    public String getOpenId() {
        return openId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }
}
