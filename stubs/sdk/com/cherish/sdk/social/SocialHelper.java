/*
 * Builds the helper as a static singleton that getInstance returns. Its login answers on the
 * calling thread: an empty app id or an unset social.openid gives socialError, and otherwise
 * loginSuccess gets the account named by the properties. The secret, gh id and debug settings are
 * accepted and ignored.
 */
package com.cherish.sdk.social;

import android.app.Activity;

import com.cherish.sdk.social.callback.SocialLoginCallback;
import com.cherish.sdk.social.entities.ThirdInfoEntity;

/**
 * Stand-in for the WeChat/QQ sign-in helper, which no registry serves; sign-in is not rebuilt.
 * With no WeChat or QQ app here, it signs in the account that the system properties
 * social.openid, social.nickname and social.avatar name, as if the user had confirmed in the app.
 */
public class SocialHelper {
    private static SocialHelper instance;

    private final String qqAppId;
    private final String wxAppId;

    private SocialHelper(Builder builder) {
        qqAppId = builder.qqAppId;
        wxAppId = builder.wxAppId;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public static SocialHelper getInstance() {
        return instance;
    }

    public void loginWX(Activity activity, SocialLoginCallback callback) {
        login("wx", wxAppId, callback);
    }

    public void loginQQ(Activity activity, SocialLoginCallback callback) {
        login("qq", qqAppId, callback);
    }

    private void login(String platform, String appId, SocialLoginCallback callback) {
        String openId = System.getProperty("social.openid", "");
        if (appId == null || appId.isEmpty()) {
            callback.socialError(-1, platform + " app id not set");
        } else if (openId.isEmpty()) {
            callback.socialError(-2, "no " + platform + " account signed in");
        } else {
            callback.loginSuccess(new ThirdInfoEntity(platform, openId,
                    System.getProperty("social.nickname", ""), System.getProperty("social.avatar", "")));
        }
    }

    public static class Builder {
        private String qqAppId;
        private String wxAppId;

        public Builder setQqAppId(String qqAppId) {
            this.qqAppId = qqAppId;
            return this;
        }

        public Builder setWxAppId(String wxAppId) {
            this.wxAppId = wxAppId;
            return this;
        }

        public Builder setWxAppSecret(String wxAppSecret) {
            return this;
        }

        public Builder setWxGhId(String wxGhId) {
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            return this;
        }

        public SocialHelper build() {
            instance = new SocialHelper(this);
            return instance;
        }
    }
}
