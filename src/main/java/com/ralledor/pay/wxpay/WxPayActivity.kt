/*
 * Receives WeChat's callback intent, hands it to the shared WXPay API and forwards pay responses
 * to WXPay.onResp before closing itself. On Android 8.0 a translucent or floating theme gets its
 * requested orientation cleared through reflection before super.onCreate runs.
 */
package com.ralledor.pay.wxpay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.os.Build
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

open class WxPayActivity : Activity(), IWXAPIEventHandler {

    override fun onReq(baseReq: BaseReq?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only on API 26 exactly, and only for translucent or floating windows; elsewhere the
        // manifest orientation is kept.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (isTranslucentOrFloating()) {
                fixOrientation()
            }
        }
        super.onCreate(savedInstanceState)
        // If pay has never initialized the API, getWXApi is null and no response is delivered.
        WXPay.instance.getWXApi()?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent matches the one just handled.
        setIntent(intent)
        WXPay.instance.getWXApi()?.handleIntent(intent, this)
    }

    override fun onResp(baseResp: BaseResp?) {
        if (baseResp == null) {
            finish()
            return
        }
        // Only pay responses reach WXPay; every path, including a null response, finishes the
        // activity.
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WXPay.instance.onResp(baseResp.errCode, baseResp.errStr)
        }
        finish()
    }

    @SuppressLint("SoonBlockedPrivateApi")
    private fun fixOrientation(): Boolean {
        try {
            // Writes the private mActivityInfo field of Activity; returns false if the field
            // cannot be read or set.
            val field = Activity::class.java.getDeclaredField("mActivityInfo")
            field.isAccessible = true
            val o = field.get(this) as ActivityInfo
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            field.isAccessible = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    @SuppressLint("PrivateApi")
    private fun isTranslucentOrFloating(): Boolean {
        var isTranslucentOrFloating = false
        try {
            // Reads the internal Window styleable array and passes the themed attributes to
            // ActivityInfo's static isTranslucentOrFloating; any reflection failure leaves the
            // result false.
            val styleableClass = Class.forName("com.android.internal.R\$styleable")
            val windowStyleable = styleableClass.getField("Window").get(null) as IntArray
            val ta = obtainStyledAttributes(windowStyleable)
            val method = ActivityInfo::class.java.getMethod("isTranslucentOrFloating", TypedArray::class.java)
            method.isAccessible = true
            isTranslucentOrFloating = method.invoke(null, ta) as Boolean
            ta.recycle()
            method.isAccessible = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isTranslucentOrFloating
    }
}
