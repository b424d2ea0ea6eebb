package com.tencent.tauth;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for QQ's SDK, which no registry serves: with no QQ app here there is no session
 * to end, so logout only logs.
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
