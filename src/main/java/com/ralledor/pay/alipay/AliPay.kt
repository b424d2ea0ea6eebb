/*
 * Runs an Alipay payment for a signed payload and turns the SDK result into callback events and
 * local VIP updates. pay stores the activity, payload and callback on the shared instance, calls
 * the SDK on a new thread and posts the result map to a Handler that interprets it. checkOrder
 * later polls the backend for the stored order through the same stored callback, so it does
 * nothing until pay has run, and a new pay replaces the state a pending result will read.
 */
package com.ralledor.pay.alipay

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.alipay.sdk.app.PayTask
import com.ralledor.pay.IPayCallback
import com.ralledor.pay.IPayStrategy
import com.ralledor.pay.sign.RetrofitHelper
import com.ralledor.pay.sign.openid
import com.ralledor.pay.sign.packageName
import com.ralledor.pay.sign.platform
import com.ralledor.pay.sign.priceId
import com.ralledor.pay.vip.VipManager
import com.ralledor.pay.wxpay.WXErrCodeEx
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class AliPay : IPayStrategy<AlipayInfo> {

    /**
     * Tags the result message; it only has to match between the worker thread and handleMessage.
     */
    private val SDK_PAY_FLAG = 6406

    companion object {
        /**
         * Created once under a lock, so every payment shares the stored fields below.
         */
        val instance: AliPay by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AliPay()
        }
    }

    private var mActivity: Activity? = null

    private var mAlipayInfo: AlipayInfo? = null

    private var mPayCallback: IPayCallback? = null

    /**
     * The no-argument Handler binds to the looper of the thread that first builds the instance, so
     * results are handled there, not on the payment thread.
     */
    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val payResult = AliPayResult(msg.obj as Map<String, String>)
                    val resultStatus = payResult.resultStatus
                    // "9000" counts as success; onSuccess fires before the local VIP record
                    // changes, so a callback reading it still sees the old state.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        mPayCallback?.onSuccess()
                        val localVipInfo = VipManager.instance.getLocalVipInfo()
                        // The paying openid is read from the signing map and added only when
                        // non-empty; vip is then set to 1 for one-off and recurring payments
                        // alike.
                        mAlipayInfo?.signQueryMap?.let {
                            val openid = openid(it,"")
                            if (!openid.isNullOrEmpty()) {
                                localVipInfo.openIdList.add(openid)
                            }
                        }
                        localVipInfo.vip = 1
                        VipManager.instance.updateLocalVipInfo(localVipInfo)
                        VipManager.instance.updateLastPayTime()
                        //非一次性支付需要主动同步会员信息
                        mAlipayInfo?.let {
                            if (!it.isOnceOff) {
                                // Reads the ids back from the signing map with the same fallbacks
                                // PayClient uses, and passes the stored callback along.
                                VipManager.instance.syncVipInfoAfterPay(
                                    openid(it.signQueryMap,""),
                                    packageName(it.signQueryMap, ""),
                                    platform(it.signQueryMap, "android"),
                                    priceId(it.signQueryMap, ""),
                                    mPayCallback
                                )
                            }
                        }
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        // "6001" means cancel; every other status goes to onFailed with the code
                        // and text AliResultCode derives from it.
                        mPayCallback?.onCancel()
                    } else {
                        mPayCallback?.onFailed(
                            AliResultCode.getIntCodeByString(resultStatus),
                            AliResultCode.getTextByCode(resultStatus)
                        )
                    }
                }
            }
        }
    }

    override fun pay(activity: Activity, payInfo: AlipayInfo, payCallback: IPayCallback?) {
        mActivity = activity
        mAlipayInfo = payInfo
        mPayCallback = payCallback
        Log.e("-----","mAlipayInfo ${mAlipayInfo?.isOnceOff}")
        val payRunnable = Runnable {
            val alipay = PayTask(mActivity)
            // The result map travels as msg.obj and is cast back to Map<String, String> in
            // handleMessage.
            val result = alipay.payV2(payInfo.orderInfo, true)

            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        // 在子线程中发起支付
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Only the subscriber disposes the local CompositeDisposable, once it reaches a final outcome.
     */
    override fun checkOrder() {
        mAlipayInfo?.let { payInfo ->
            val disposable = CompositeDisposable()
            var count = 0
            // doOnSubscribe counts subscriptions, and repeat(3) resubscribes after each delayed
            // result, so results arrive with count 1, 2, 3. Example: statuses 0, 0, 0 report
            // failure 1002 once, on the third result.
            disposable.add(RetrofitHelper.checkOrder(payInfo)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    count++
                }
                .delay(1000, TimeUnit.MILLISECONDS, true)
                .repeat(3)
                .retry(2)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Disposing on status 1 stops the remaining repeats before success is
                    // reported.
                    if (it?.data?.status == 1) {
                        if (!disposable.isDisposed) {
                            disposable.dispose()
                        }
                        Log.e("-----","checkOrder onSuccess")
                        mPayCallback?.onSuccess()
                    } else {
                        if (count == 3) {
                            if (!disposable.isDisposed) {
                                disposable.dispose()
                            }
                            Log.e("-----","checkOrder 3")
                            mPayCallback?.onFailed(1002, WXErrCodeEx.getMessageByCode(1002))
                        }
                    }
                }, {
                    Log.e("-----","checkOrder error ${it.message}")
                    // Errors reach here only after retry(2) is used up; since retries also
                    // increment count, failure is reported only if count is exactly 3 at that
                    // point.
                    if (count == 3) {
                        Log.e("-----","checkOrder error 3")
                        mPayCallback?.onFailed(1002, WXErrCodeEx.getMessageByCode(1002))
                    }
                })
            )
        }
    }

}
