/*
 * Retrofit GET endpoints under v1 that return an Rx stream of a signing response, with a WxPayInfo
 * payload for WeChat and a string for Alipay.
 */
package com.ralledor.pay.sign

import com.ralledor.pay.wxpay.WxPayInfo

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.QueryMap

internal interface NormalService {
    @GET("v1/wechat/sign")
    fun signByWx(@QueryMap params: Map<String, String>): Observable<BaseSignResult<WxPayInfo>>

    @GET("v1/alipay/sign")
    fun signByAli(@QueryMap params: Map<String, String>): Observable<BaseSignResult<String>>
}
