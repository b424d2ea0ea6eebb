/*
 * Keeps a device-local VIP record in preferences and reconciles it with the server's answer after
 * login or payment. init must run first, because every preference access goes through checkInit,
 * which throws otherwise. The stored state is the Gson JSON of a VipInfo plus two extras: the last
 * pay time in unix seconds and the last purchased day count. The login path uses these extras to
 * keep a local VIP alive when the server reports non-VIP. Both sync methods make their request on
 * the io scheduler, handle the result on the main thread, and ignore responses with a non-zero
 * code.
 */
package com.ralledor.pay.vip

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.ralledor.pay.IPayCallback
import com.ralledor.pay.sign.RetrofitHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat

class VipManager private constructor() {
    /**
     * Set only by init and never reset, so later init calls are ignored.
     */
    private var mIsInitial = false

    companion object {
        const val VIP_INFO = "vip_info"
        const val LAST_PAY_TIME = "last_pay_time"
        const val LAST_VIP_DAYS = "last_vip_days"

        /**
         * Built on first access under a lock, so every caller shares one instance and its init
         * flag.
         */
        @JvmStatic
        val instance: VipManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { VipManager() }
    }

    fun init(context: Context) {
        if (!mIsInitial) {
            PreferencesUtil.init(context)
            mIsInitial = true
        }
    }

    fun clear() {
        checkInit()
        PreferencesUtil.saveValue(VIP_INFO, "")
        PreferencesUtil.saveValue(LAST_PAY_TIME, 0L)
        PreferencesUtil.saveValue(LAST_VIP_DAYS, 0)
    }


    /**
     * 更新本地vip信息
     */
    fun updateLocalVipInfo(vipInfo: VipInfo) {
        checkInit()
        // Overwrites the whole record, openIdList included; the sync methods merge openids before
        // calling this.
        PreferencesUtil.saveValue(VIP_INFO, Gson().toJson(vipInfo))
    }

    /**
     * 获取本地vip信息
     */
    fun getLocalVipInfo(): VipInfo {
        checkInit()
        val json = PreferencesUtil.getString(VIP_INFO, "")
        var vipInfo: VipInfo
        try {
            vipInfo = Gson().fromJson(json, VipInfo::class.java)
        } catch (e: Exception) {
            // Any parse failure yields a default record: non-VIP, with no openids.
            vipInfo = VipInfo()
        }
        return vipInfo
    }

    /**
     * 获取指定openid的本地vip信息
     */
    fun getLocalVip(openid: String?): Boolean {
        val vipInfo = getLocalVipInfo()
        // True only when openid is non-empty, it is in the recorded set, and the stored vip flag
        // is 1. That one flag is shared by all recorded openids.
        return !openid.isNullOrEmpty() && vipInfo.openIdList.contains(openid) && vipInfo.vip == 1
    }

    @SuppressLint("CheckResult")
    fun updateLastPayTime() {
        // The stored pay time changes only when the server returns a positive timestamp.
        RetrofitHelper.getTimeInfo().subscribe({
            val unixTimeStamp = it.unixTime
            if (unixTimeStamp > 0) {
                checkInit()
                PreferencesUtil.saveValue(LAST_PAY_TIME, unixTimeStamp)
            }
        }, {
            Log.e("-----", "updateLastPayTime error ${it.message}")
        })
    }

    private fun getLastPayTime(): Long {
        checkInit()
        // Returns 0 when no pay time was ever recorded.
        return PreferencesUtil.getLong(LAST_PAY_TIME)
    }

    private fun updateLastVipDays(days: Int) {
        checkInit()
        PreferencesUtil.saveValue(LAST_VIP_DAYS, days)
    }

    private fun getLastVipDays(): Int {
        checkInit()
        return PreferencesUtil.getInt(LAST_VIP_DAYS)
    }


    private fun checkInit() {
        // Throws IllegalStateException when init has not run.
        check(mIsInitial) { "must call init(context: Context) before" }
    }

    @SuppressLint("CheckResult")
    fun syncVipInfoIfLogin(openid: String, packageName: String, platform: String, vipSyncCallBack: IVipSyncCallBack) {

        RetrofitHelper.getVipInfo(openid, packageName, platform)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // With a non-zero code, nothing is stored and the callback is never called.
                if (it.code == 0) {


                    // Any vip value other than 1 counts as non-VIP.
                    var currentPayVip = if(it.data.vip == 1) 1 else 0

                    // local vipInfo
                   val localVipInfo = getLocalVipInfo()
                    // The device still lists this openid as VIP while the server disagrees, so the
                    // remaining time is rebuilt from the last pay time and the last purchased day
                    // count.
                    if (getLocalVip(openid) && currentPayVip == 0) { // 本地记录为vip，但服务器返回非vip

                        // 替换开始时间
                        localVipInfo.vipStart = second2Date(getLastPayTime())

                        //替换结束时间
                        var currentTime = it.data.serverTime
                        // Example: paid at 1000000 with 30 days bought, which is 2592000 seconds.
                        // At server time 1864000, usedTime is 864000 and hasVipTime is 1728000, so
                        // vipEnd lands exactly at the 30-day mark.
                        var usedTime = currentTime - getLastPayTime()
                        var hasVipTime = day2Second(getLastVipDays()) - usedTime
                        if (hasVipTime <= 0) { // 从payTime开始算，已经过了有效期

                            // Only this openid is dropped; the vip flag stays 1 for any other
                            // recorded openids.
                            localVipInfo.openIdList.remove(openid)
                            localVipInfo.vipEnd = ""

                        } else {

                            // 还在vip有效期内
                            localVipInfo.vipEnd = second2Date(currentTime + hasVipTime)

                            //local的 vipInfo 存入openid
                            localVipInfo.openIdList.add(openid)
                        }

                        updateLocalVipInfo(localVipInfo)

                        //callback
                        vipSyncCallBack.onSyncVipAfterLogin(localVipInfo)

                    } else {

                        //更新本地vipInfo
                        localVipInfo.openIdList.add(openid)
                        // The server data becomes the record. Merging keeps the openids from
                        // earlier logins, and the current openid is added even when the server
                        // says non-VIP.
                        it.data.openIdList.addAll(localVipInfo.openIdList)
                        updateLocalVipInfo(it.data)

                        //callback
                        vipSyncCallBack.onSyncVipAfterLogin(it.data)
                    }


                }
            }, {
                Log.e("-----", "syncVipInfoIfLogin error ${it.message}")
            })

    }

    @SuppressLint("CheckResult")
    fun syncVipInfoAfterPay(
        openid: String,
        packageName: String,
        platform: String,
        priceId: String,
        payCallback: IPayCallback?
    ) {

        RetrofitHelper.getVipInfo(openid, packageName, platform, priceId)
            .subscribeOn(Schedulers.io()) //请求数据的事件发生在io线程
            .observeOn(AndroidSchedulers.mainThread()) //请求完成后，在主线程显示结果
            .subscribe({
                // In either branch, the purchased day count is saved afterwards, and the login
                // path later uses it for its expiry math.
                if (it.code == 0) {

                    var currentPayVip = if(it.data.vip == 1) 1 else 0

                    val localVipInfo = getLocalVipInfo()
                    // The server still reports non-VIP right after payment, so the code writes a
                    // local window instead, from server time to server time plus the purchased
                    // days.
                    if (getLocalVip(openid) && currentPayVip == 0 ) { // 本地记录为vip，但服务器返回非vip

                        // 替换开始时间
                        localVipInfo.vipStart = second2Date(it.data.serverTime)

                        //替换结束时间
                        localVipInfo.vipEnd = second2Date(it.data.serverTime + day2Second(it.data.days))

                        localVipInfo.openIdList.add(openid)

                        updateLocalVipInfo(localVipInfo)
                        payCallback?.onSyncVipAfterPay(localVipInfo)

                    } else {

                        //更新本地vipInfo
                        localVipInfo.openIdList.add(openid)
                        it.data.openIdList.addAll(localVipInfo.openIdList)
                        updateLocalVipInfo(it.data)
                        //callback
                        payCallback?.onSyncVipAfterPay(it.data)

                    }

                    // 更新上一次vip时间（vipDays）
                    updateLastVipDays(it.data.days)

                }
            }, {
                Log.e("-----", "syncVipInfoAfterPay error ${it.message}")
            })
    }

    @SuppressLint("SimpleDateFormat")
    private fun second2Date(serverTime: Long): String {
        return try {
            // Seconds times 1000 gives the milliseconds Date expects. The date is formatted in the
            // device's default time zone.
            SimpleDateFormat("yyyy-MM-dd").format(java.sql.Date(serverTime * 1000))
        } catch (e: Exception) {
            ""
        }

    }


    /**
     * 将天数 转为 秒数
     */
    private fun day2Second(days: Int): Long {
        // Example: 30 days gives 2592000 seconds.
        return days * 24 * 60 * 60L
    }

}
