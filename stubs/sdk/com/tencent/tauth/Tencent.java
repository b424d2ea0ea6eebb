package com.tencent.tauth;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for QQ's SDK, which no registry serves: no QQ app here, so logout only ends the
 * session this instance stands for.
 */
public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void logout(Context context) {
        Log.i("Tencent", "logout " + appId);
    }
}
