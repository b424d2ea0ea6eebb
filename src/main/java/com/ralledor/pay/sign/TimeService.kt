/*
 * Retrofit service that fetches server time from the root path of its base URL.
 */
package com.ralledor.pay.sign

import io.reactivex.Observable
import retrofit2.http.GET

interface TimeService {

    @GET("/")
    fun getServerTime(): Observable<BaseResult<TimeInfo>>

}
