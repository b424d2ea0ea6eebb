/*
 * Retrofit service that sends openid, package, platform and price id as URL query parameters and
 * returns the VIP info result.
 */
package com.ralledor.pay.sign

import com.ralledor.pay.vip.VipInfo
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface VipService {

    /**
     * 获取用户vip信息
     */
    @GET("v2/vip/info")
    fun getVipInfo(@Query("openid") openid: String, @Query("package") packageName: String, @Query("platform") platform: String, @Query("price_id") priceId: String): Observable<BaseResult<VipInfo>>
}
