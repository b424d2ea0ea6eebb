/*
 * Drives a WeChat app payment and turns the outcome into IPayCallback calls and local VIP updates.
 * pay validates the order, registers the WeChat API once and sends a PayReq. The answer comes back
 * through WxPayActivity into onResp, while checkOrder can poll the order status from the server.
 * The singleton keeps the API, the last order and the last callback, so each pay call replaces
 * what the previous one stored.
 */
package com.ralledor.pay.wxpay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log

import com.ralledor.pay.IPayCallback
import com.ralledor.pay.IPayStrategy
import com.ralledor.pay.sign.RetrofitHelper
import com.ralledor.pay.sign.openid
import com.ralledor.pay.sign.packageName
import com.ralledor.pay.sign.platform
import com.ralledor.pay.sign.priceId
import com.ralledor.pay.vip.VipManager
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class WXPay private constructor() : IPayStrategy<WxPayInfo> {

    companion object {
        val instance: WXPay by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WXPay()
        }
    }

    private var mWXApi: IWXAPI? = null
    private var mPayInfo: WxPayInfo? = null
    /**
     * onResp and checkOrder report through whichever callback the latest pay call stored.
     */
    internal var mPayCallback: IPayCallback? = null
    /**
     * Once true it stays true, so the context and appid of the first pay call are used for later
     * calls too.
     */
    private var mInitialized = false

    @SuppressLint("CheckResult")
    override fun pay(activity: Activity, payInfo: WxPayInfo, payCallback: IPayCallback?) {
        mPayInfo = payInfo
        mPayCallback = payCallback
        Log.e("-----", "mPayInfo ${mPayInfo?.isOnceOff}")

        // All seven fields must be non-empty, or the call fails with 1001 before any API setup.
        if (payInfo.appid.isEmpty()
            || payInfo.noncestr.isEmpty() || payInfo.packageValue.isEmpty()
            || payInfo.partnerid.isEmpty() || payInfo.sign.isEmpty()
            || payInfo.timestamp.isEmpty() || payInfo.prepayid.isEmpty()) {
            payCallback?.onFailed(1001, WXErrCodeEx.getMessageByCode(1001))
            return
        }

        if (!mInitialized) {
            initWXApi(activity, payInfo.appid)
        }

        // Fails with 1000 when the API is missing, WeChat is not installed or its supported API
        // level is below Build.PAY_SUPPORTED_SDK_INT.
        if (!check()) {
            payCallback?.onFailed(1000, WXErrCodeEx.getMessageByCode(1000))
            return
        }
        val request = PayReq()

        request.appId = payInfo.appid
        request.partnerId = payInfo.partnerid
        request.prepayId = payInfo.prepayid
        request.packageValue = payInfo.packageValue
        request.nonceStr = payInfo.noncestr
        request.timeStamp = payInfo.timestamp
        request.sign = payInfo.sign

        // Only sends the request; success, cancel or failure arrives later through onResp.
        mWXApi?.sendReq(request)

    }



    @SuppressLint("CheckResult")
    override fun checkOrder() {
        if (mPayInfo == null) return
        //确认支付结果处理
        val disposable = CompositeDisposable()
        // Counts subscriptions to the delayed query; repeat resubscribes upstream, so the third
        // query's result sees count == 3.
        var count = 0
        // Each query waits one second and is issued three times in all by repeat; on error the
        // chain is retried up to twice more.
        disposable.add(
                RetrofitHelper.checkOrder(mPayInfo!!)
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe { count++ }
                        .delay(1000,TimeUnit.MILLISECONDS,true)
                        .repeat(3)
                        .retry(2)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ result ->
                            if ((result?.data?.status ?: 0) == 1) {
                                if (!disposable.isDisposed) disposable.dispose()
                                mPayCallback?.onSuccess()
                            }else{
                                // A non-paid result only fails after the third query; earlier ones
                                // are ignored so polling continues.
                                if (count == 3) {
                                    if (!disposable.isDisposed) disposable.dispose()
                                    mPayCallback?.onFailed(1002, WXErrCodeEx.getMessageByCode(1002))
                                }
                            }
                        }, {
                            // Errors report 1002 only once the counter has reached three;
                            // otherwise the failure ends silently.
                            if (count == 3) {
                                mPayCallback?.onFailed(1002, WXErrCodeEx.getMessageByCode(1002))
                            }
                        }
                        )
        )
    }


    /**
     * 创建并注册微信 API
     * @param appId
     */
    private fun initWXApi(context: Context, appId: String) {
        mWXApi = WXAPIFactory.createWXAPI(context.applicationContext, appId)
        mWXApi?.registerApp(appId)
        mInitialized = true
    }

    fun getWXApi() : IWXAPI? {
        return mWXApi
    }

    private fun check(): Boolean {
        return !(mWXApi == null || !mWXApi!!.isWXAppInstalled || mWXApi!!.wxAppSupportAPI < Build.PAY_SUPPORTED_SDK_INT)
    }

    fun onResp(errCode: Int, errMsg: String?) {
        when(errCode){
            BaseResp.ErrCode.ERR_OK -> {
                mPayCallback?.onSuccess()
                val vipInfo = VipManager.instance.getLocalVipInfo()
                // The openid from the order's signQueryMap is added to the stored list only when
                // it is non-empty.
                mPayInfo?.signQueryMap?.let {
                    openid(it,"").takeIf { it.isNotEmpty() }?.let {openId ->
                        vipInfo.openIdList.add(openId)
                    }
                }
                // The local record is marked VIP and saved at once, before any server sync.
                vipInfo.vip = 1
                VipManager.instance.updateLocalVipInfo(vipInfo)
                VipManager.instance.updateLastPayTime()
                // Once-off purchases stop at the local update; other orders sync with the server,
                // with platform defaulting to android and the other values to an empty string.
                mPayInfo?.let { payInfo ->
                    if (!payInfo.isOnceOff) {
                        VipManager.instance.syncVipInfoAfterPay(openid(payInfo.signQueryMap,""), packageName(payInfo.signQueryMap,""), platform(payInfo.signQueryMap,"android"), priceId(payInfo.signQueryMap,""), mPayCallback)
                    }
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL    -> mPayCallback?.onCancel()
            else                                -> mPayCallback?.onFailed(errCode, errMsg)
        }
    }

}
