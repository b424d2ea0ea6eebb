package com.valnedor.draw;

/**
 * The WeChat login user as LoginWx hands it on: openId, nickname and avatar only.
 */
public class UserBean {
    private final String openId;
    private final String nickname;
    private final String avatar;

    public UserBean(String openId, String nickname, String avatar) {
        this.openId = openId;
        this.nickname = nickname;
        this.avatar = avatar;
    }
}
