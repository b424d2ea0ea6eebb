/*
 * Order-result lookups, where the v1 call sends the order number as the oid query parameter and
 * the v2 oneoff call takes any query map.
 */
package com.ralledor.pay.sign

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.QueryMap

internal interface OrderService {
    @GET("v1/user/order/result")
    fun checkOrder(@Query("oid") orderNo: String): Observable<BaseResult<OrderInfo>>

    @GET("v2/oneoff/find")
    fun checkOrder(@QueryMap params: Map<String, String>): Observable<BaseResult<OrderInfo>>
}
