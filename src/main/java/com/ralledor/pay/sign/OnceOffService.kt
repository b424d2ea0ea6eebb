/*
 * These match the v1 signing calls but use v2 oneoff paths, and each call sends the given map as
 * query parameters.
 */
package com.ralledor.pay.sign

import com.ralledor.pay.wxpay.WxPayInfo

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.QueryMap

internal interface OnceOffService {
    @GET("v2/oneoff/wechat/sign")
    fun signByWx(@QueryMap params: Map<String, String>): Observable<BaseSignResult<WxPayInfo>>

    @GET("v2/oneoff/alipay/sign")
    fun signByAli(@QueryMap params: Map<String, String>): Observable<BaseSignResult<String>>
}
