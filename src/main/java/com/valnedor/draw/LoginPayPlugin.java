/*
 * Static entry points that wrap the social login SDK, the VIP manager, the payment client and the
 * price lookup, each reporting through a small listener interface. Object results are serialised
 * with Gson into JSON before they reach the listener, and every call logs its outcome.
 * InitSocialHelper and InitVipManager configure the SocialHelper and VipManager singletons that
 * the other methods reach through getInstance. Error codes from the SDKs are logged, but only the
 * message is passed on.
 */
package com.valnedor.draw;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.cherish.sdk.social.SocialHelper;
import com.cherish.sdk.social.callback.SocialLoginCallback;
import com.cherish.sdk.social.entities.ThirdInfoEntity;
import com.google.gson.Gson;
import com.ralledor.pay.IPayCallback;
import com.ralledor.pay.PayClient;
import com.ralledor.pay.vip.VipInfo;
import com.ralledor.pay.vip.VipManager;
import com.tencent.tauth.Tencent;
import com.valnedor.draw.listeners.GetProductsListener;
import com.valnedor.draw.listeners.LoginListener;
import com.valnedor.draw.listeners.PayListener;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.List;

import org.jetbrains.annotations.NotNull;

//登录、支付及vip相关的静态接口函数
public class LoginPayPlugin {

    //全局Rx错误处理，未处理的异常会在这里被记录并消费，防止闪退
    public static void CatchRxNetworkException() {
        // Replaces any handler set before. Errors that RxJava cannot deliver, such as one from the
        // subscribe() with no error consumer in UserObserver.loadPrices, are logged here instead
        // of going to the thread's uncaught exception handler.
        RxJavaPlugins.setErrorHandler(e -> {
            //处理异常
            Log.e("TAG", "连接错误----", e);
        });
    }

    //初始化微信、QQ登录
    public static void InitSocialHelper(String wxAppId, String wxAppSecret, String qqAppId, String wxGhId, boolean isDebug) {
        //你自己申请的QQAPPID
        SocialHelper.getBuilder().setQqAppId(qqAppId)
                //你的微信AppId
                .setWxAppId(wxAppId)
                //你的微信AppSecret
                .setWxAppSecret(wxAppSecret)
                //你的微信GhId
                .setWxGhId(wxGhId)
                //设置是否是调试模式
                .setDebugMode(isDebug).build();
        Log.i("InitSocialHelper","");
    }

    //初始化全局vip信息管理器
    public static void InitVipManager(Context context) {
        VipManager.getInstance().init(context);
        Log.i("InitVipManager","");
    }

    //微信登录
    public static void LoginWx(Activity activity, LoginListener listener) {
        SocialHelper.getInstance().loginWX(activity, new SocialLoginCallback() {

            @Override
            public void loginSuccess(ThirdInfoEntity entity) {
                // The UserBean is built from openId, nickname and avatar alone, so the WeChat JSON
                // shape differs from the one LoginQQ produces.
                UserBean userBean = new UserBean(entity.getOpenId(), entity.getNickname(), entity.getAvatar());
                Gson gson = new Gson();
                String userJson = gson.toJson(userBean);
                listener.onSuccess(userJson);
                Log.i("LoginWx-Success",userJson);
            }

            @Override
            public void socialError(int code, String msg) {
                // The numeric code goes only to the log; the listener sees just the message.
                listener.onFail(msg);
                Log.i("LoginWx-Error",code+"|"+msg);
            }
        });
    }

    //QQ登录
    public static void LoginQQ(Activity activity, LoginListener listener) {
        SocialHelper.getInstance().loginQQ(activity, new SocialLoginCallback() {

            @Override
            public void loginSuccess(ThirdInfoEntity entity) {
                Gson gson = new Gson();
                // Serialises the whole ThirdInfoEntity, so the QQ JSON follows that entity's
                // fields rather than UserBean's.
                String userJson = gson.toJson(entity);
                listener.onSuccess(userJson);
                Log.i("LoginQQ-Success",userJson);
            }

            @Override
            public void socialError(int code, String msg) {
                listener.onFail(msg);
                Log.i("LoginQQ-Error",code+"|"+msg);
            }
        });
    }

    //获取项目所配置的商品信息
    public static void GetProducts(String packageName,GetProductsListener listener) {
        // Prices come from the server in Constants.VipServerUrl, and UserObserver delivers both
        // callbacks on the Android main thread.
        UserObserver.getInstance().loadPrices(Constants.VipServerUrl, packageName, new UserObserver.PriceLoadListener() {
            @Override
            public void onPriceLoadSuccess(List<PricesBean.Data> datas) {
                Gson gson = new Gson();
                String dataJson = gson.toJson(datas);
                listener.onSuccess(dataJson);
                Log.i("GetProducts-Success",dataJson);
            }

            @Override
            public void onPriceLoadFail(String msg) {
                listener.onFail(msg);
                Log.i("GetProducts-Error",msg);
            }
        });
    }

    // 登录后检查平台是否有三方id对应的vip信息
    public static void CheckVipIfLogin(Context context,String id,PayListener listener) {
        // Queries with the host app's package name and the platform "android". Only a VIP result
        // callback is supplied, so this path calls onVipInfo on the listener and never onSuccess,
        // onFailed or onCancel.
        VipManager.getInstance().syncVipInfoIfLogin(id, context.getPackageName(), "android", vipInfo -> {
            Gson gson = new Gson();
            String vipJson = gson.toJson(vipInfo);
            listener.onVipInfo(vipJson);
            Log.i("CheckVipIfLogin",vipJson);
        });
    }

    //拉起支付
    public static void PayByProductId(Activity activity,String userOpenId,String productId,String productName,boolean isWxPay,PayListener listener) {
        // A new PayClient is built on every call: isWxPay true selects PayType.WE_CHAT, and false
        // selects PayType.ALi.
        PayClient payClient = new PayClient.Builder()
                //接入者项目方的用户id
                .openId(userOpenId)
                //应用包名
                .packageName(activity.getPackageName())
                // 微信、支付宝 支付类型
                .payType(isWxPay ? PayClient.PayType.WE_CHAT : PayClient.PayType.ALi)
                .platform("android")
                // 商品id
                .priceId(productId)
                //商品名称
                .subject(productName)
                .build();
        // 拉起支付
        // 参数1：Activity实例
        // 参数3：支付结果回调
        payClient.pay(activity, false, new IPayCallback() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
                Log.i("PayByProductId","onSuccess");
            }

            @Override
            public void onFailed(int code, @Nullable String msg) {
                // As with login, the failure code is only logged, and the nullable message is
                // forwarded unchanged, so it may be null.
                listener.onFailed(msg);
                Log.i("Pay-Error",code+"|"+msg);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
                Log.i("PayByProductId","onCancel");
            }

            @Override
            public void onSyncVipAfterPay(@NotNull VipInfo vipInfo) {
                Gson gson = new Gson();
                String vipJson = gson.toJson(vipInfo);
                listener.onVipInfo(vipJson);
                Log.i("onSyncVipAfterPay",vipJson);
            }
        });
    }

    //清除本地所有vip信息
    public static void ClearVipInfo() {
        // Clears the shared VipManager instance that the GetLocal methods read from.
        VipManager.getInstance().clear();
        Log.i("ClearVipInfo","");
    }

    //QQ退出登录
    public static void LogoutQQ(Context context, String qqAppId) {
        // Builds a Tencent instance from the QQ app id and the application context, then logs out
        // with the context that was passed in.
        Tencent.createInstance(qqAppId, context.getApplicationContext()).logout(context);
        Log.i("LogoutQQ","");
    }

    //获取本地vip缓存信息
    public static boolean GetLocalVip(String id) {
        // Returns VipManager's cached VIP state for the given id unchanged; the log records true
        // or false.
        boolean localVip = VipManager.getInstance().getLocalVip(id);
        Log.i("GetLocalVip",String.valueOf(localVip));
        return localVip;
    }

    //获取本地vip结束时间
    public static String GetLocalVipEndTime() {
        // Returns only the end time of the cached VIP info, in the form VipManager stores it.
        String temp = VipManager.getInstance().getLocalVipInfo().getVipEnd();
        Log.i("GetLocalVipInfo",temp);
        return temp;
    }

    //获取本地vip信息
    public static String GetLocalVipInfo() {
        Gson gson = new Gson();
        // Serialises the same cached info that GetLocalVipEndTime reads, but as the whole object
        // in JSON.
        String vipJson = gson.toJson(VipManager.getInstance().getLocalVipInfo());
        Log.i("GetLocalVipInfo",vipJson);
        return vipJson;
    }

}
