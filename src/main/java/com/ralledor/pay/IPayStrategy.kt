/*
 * Contract for a payment channel: start a payment, then later check its order.
 */
package com.ralledor.pay

import android.app.Activity

interface IPayStrategy<in T : BasePayInfo> {

    fun pay(activity: Activity, payInfo: T, payCallback: IPayCallback?)

    fun checkOrder()
}
