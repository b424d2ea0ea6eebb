/*
 * Collects one user's payment parameters through a validating builder, then on each pay call packs
 * them into a request map, has it signed for the chosen channel, and hands the signed payload to
 * that channel's strategy. Outside the class, Builder.build is the only way to create a client,
 * and it fixes the channel and ids. pay chooses between project id and price id from its isOnceOff
 * flag, and both channel paths report signing errors through the same callback with code -1.
 */
package com.ralledor.pay

import android.annotation.SuppressLint
import android.app.Activity
import com.ralledor.pay.alipay.AliPay
import com.ralledor.pay.sign.RetrofitHelper
import com.ralledor.pay.sign.savePackageName
import com.ralledor.pay.sign.savePlatform
import com.ralledor.pay.sign.saveProjectId
import com.ralledor.pay.sign.savePriceId
import com.ralledor.pay.sign.saveOpenid
import com.ralledor.pay.sign.saveSubject
import com.ralledor.pay.wxpay.WXPay
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class PayClient private constructor(
    private val payType: PayType?,
    private val openid: String?,
    private val platform: String?,
    private val packageName: String?,
    private val price_id: String?,
    private val project_id: String?,
    private val subject: String?

) {

    enum class PayType {
        ALi,
        WE_CHAT,
    }

    class Builder {

        private var payType: PayType? = null
        private var openid: String? = null
        private var platform: String? = null
        private var packageName: String? = null
        private var price_id: String? = null
        private var project_id: String? = null
        private var subject: String? = null

        fun payType(payType: PayType): Builder {
            this.payType = payType
            return this
        }

        fun openId(openid: String): Builder {
            this.openid = openid
            return this
        }


        fun platform(platform: String): Builder {
            this.platform = platform
            return this
        }

        fun packageName(packageName: String): Builder {
            this.packageName = packageName
            return this
        }

        fun priceId(priceId: String): Builder {
            this.price_id = priceId
            return this
        }

        fun projectId(projectId: String): Builder {
            this.project_id = projectId
            return this
        }

        fun subject(subject: String): Builder {
            this.subject = subject
            return this
        }

        /**
         * Throws IllegalStateException for a missing payType, openid, platform, packageName or
         * subject, but needs only one of the two ids, so callers must set projectId for one-off
         * payments and priceId otherwise, because pay reads only the matching one.
         */
        fun build(): PayClient {
            if (payType == null) {
                throw IllegalStateException("payType must not be null")
            }
            if (openid == null) {
                throw IllegalStateException("openid must not be null")
            }
            if (platform == null) {
                throw IllegalStateException("platform must not be null")
            }
            if (packageName == null) {
                throw IllegalStateException("packageName must not be null")
            }
            if (price_id == null && project_id == null) {
                throw IllegalStateException("price_id or project_id must init one")
            }
            if (subject == null) {
                throw IllegalStateException("subject must not be null")
            }

            // The !! are needed because mutable properties are not smart-cast after the checks
            // above; the ids stay nullable since either may be absent.
            return PayClient(
                payType = payType!!,
                openid = openid!!,
                platform = platform!!,
                packageName = packageName!!,
                price_id = price_id,
                project_id = project_id,
                subject = subject!!
            )
        }

    }

    /**
     * Signs the map through RetrofitHelper, switches to the main thread and starts WXPay.instance
     * with the signed payload; any signing error becomes onFailed(-1, message). The Disposable is
     * not kept, so nothing here cancels the request.
     */
    @SuppressLint("CheckResult")
    private fun payByWx(
        activity: Activity,
        queryMap: MutableMap<String, String>,
        isOnceOff: Boolean,
        payCallback: IPayCallback?
    ) {
        RetrofitHelper.signByWx(queryMap, isOnceOff)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                EasyPay.pay(WXPay.instance, activity, it, payCallback)
            }, Consumer {
                payCallback?.onFailed(-1, it.message)
            })
    }

    /**
     * Same flow as payByWx, but signs with signByAli and starts AliPay.instance, whose outcome
     * arrives later through its handler.
     */
    @SuppressLint("CheckResult")
    private fun payByALi(
        activity: Activity,
        queryMap: MutableMap<String, String>,
        isOnceOff: Boolean,
        payCallback: IPayCallback?
    ) {
        RetrofitHelper.signByAli(queryMap, isOnceOff)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                EasyPay.pay(AliPay.instance, activity, it, payCallback)
            }, Consumer {
                payCallback?.onFailed(-1, it.message)
            })
    }

    /**
     * Builds a fresh map on every call, replacing null fields with fallbacks (platform falls back
     * to "android"). Example: isOnceOff = true with payType ALi writes project_id, skips price_id
     * and goes to payByALi.
     */
    fun pay(activity: Activity, isOnceOff: Boolean, payCallback: IPayCallback?) {
        val map = hashMapOf<String, String>()
        saveOpenid(map, openid ?: "")
        savePlatform(map, platform ?: "android")
        savePackageName(map, packageName ?: "")
        if (isOnceOff) {
            saveProjectId(map, project_id ?: "")
        } else {
            savePriceId(map, price_id ?: "")
        }
        saveSubject(map, subject ?: "")
        when (payType) {
            PayType.WE_CHAT -> payByWx(activity, map, isOnceOff, payCallback)
            PayType.ALi -> payByALi(activity, map, isOnceOff, payCallback)
            // Builder rejects a null payType, but the nullable field needs this branch for the
            // when to be exhaustive.
            null -> Unit
        }
    }
}
