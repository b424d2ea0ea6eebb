/*
 * Forwards a payment payload and its callback to the chosen payment strategy.
 */
package com.ralledor.pay

import android.app.Activity

object EasyPay {

    fun <T: BasePayInfo> pay(payWay: IPayStrategy<T>, activity: Activity, payinfo: T, callback: IPayCallback?) {
        payWay.pay(activity, payinfo, callback)
    }

}
