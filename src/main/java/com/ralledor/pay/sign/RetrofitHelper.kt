/*
 * Wraps Retrofit services that sign payment orders, check orders, fetch VIP info and read server
 * time, and returns each result as an RxJava Observable. Each call builds a new Retrofit client
 * with Gson and RxJava2 adapters, aimed at the VIP base URL unless the time URL is passed in. The
 * sign methods choose the once-off or normal service from a flag. They then store the order id,
 * the query map and that flag on the returned pay info, and checkOrder later reads those fields to
 * decide how to look the order up.
 */
package com.ralledor.pay.sign

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.ralledor.pay.BasePayInfo
import com.ralledor.pay.alipay.AlipayInfo
import com.ralledor.pay.vip.VipInfo
import com.ralledor.pay.wxpay.WxPayInfo
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {

    /**
     * Both base URLs are read from JVM system properties when the object first loads, and the
     * built-in defaults apply when a property is unset.
     */
    private val URL_VIP_SERVER = System.getProperty("paysvc.vip.url", "https://vip.paysvc.example")
    private val URL_TIME_SERVER = System.getProperty("paysvc.time.url", "https://time.paysvc.example")

    private fun getRetrofitInstance(baseUrl: String = URL_VIP_SERVER) = Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(baseUrl)
            .build()

    fun signByAli(queryMap: Map<String, String>, isOnceOff: Boolean): Observable<AlipayInfo> {
        val signObj: Observable<BaseSignResult<String>> = if (isOnceOff) getRetrofitInstance().create(OnceOffService::class.java).signByAli(queryMap)
        else getRetrofitInstance().create(NormalService::class.java).signByAli(queryMap)
        return signObj
                .subscribeOn(Schedulers.io())
                .map {
                    // A nonzero code gives AlipayInfo("") with no oid, query map or flag set, so a
                    // server-side rejection arrives as a value instead of onError.
                    if (it.code == 0)
                        AlipayInfo(it.data).apply {
                            oid = it.oid
                            signQueryMap = queryMap
                            this.isOnceOff = isOnceOff
                        }
                    else
                        AlipayInfo("")
                }
    }


    fun signByWx(queryMap: Map<String, String>, isOnceOff: Boolean): Observable<WxPayInfo> {

        val signObj: Observable<BaseSignResult<WxPayInfo>> = if (isOnceOff) getRetrofitInstance().create(OnceOffService::class.java).signByWx(queryMap)
        else getRetrofitInstance().create(NormalService::class.java).signByWx(queryMap)

        return signObj
                .subscribeOn(Schedulers.io())
                .map {
                    // On success the Gson-parsed WxPayInfo itself is changed and returned;
                    // otherwise an empty default WxPayInfo is returned.
                    if (it.code == 0) it.data.apply {
                        oid = it.oid
                        signQueryMap = queryMap
                        this.isOnceOff = isOnceOff
                    }
                    else
                        WxPayInfo()
                }
    }


    fun checkOrder(payInfo: BasePayInfo): Observable<BaseResult<OrderInfo>> {
        return getRetrofitInstance().create(OrderService::class.java).run {
            // Once-off orders are looked up by the original sign query map and other orders by the
            // oid, both normally set by signByAli or signByWx.
            return if (payInfo.isOnceOff) checkOrder(payInfo.signQueryMap)
            else checkOrder(payInfo.oid)
        }
    }

    fun getVipInfo(openid: String, packageName: String, platform: String, priceId: String = ""): Observable<BaseResult<VipInfo>> {
        // No subscribeOn is applied here, so the subscriber decides the thread.
        return getRetrofitInstance().create(VipService::class.java).getVipInfo(openid, packageName, platform, priceId)
    }

    fun getTimeInfo(): Observable<TimeInfo> {
        return getRetrofitInstance(URL_TIME_SERVER).create(TimeService::class.java).getServerTime()
                .subscribeOn(Schedulers.io())
                .map {
                    // A nonzero code maps to TimeInfo(0, "") instead of an error.
                    if (it.code == 0)
                        it.data
                    else TimeInfo(0, "")
                }
    }
}
