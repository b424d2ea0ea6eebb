package com.cherish.sdk.social.callback;

import com.cherish.sdk.social.entities.ThirdInfoEntity;

/**
 * Stand-in (see SocialHelper): the sign-in result.
 */
public interface SocialLoginCallback {
    void loginSuccess(ThirdInfoEntity entity);

    void socialError(int code, String msg);
}
