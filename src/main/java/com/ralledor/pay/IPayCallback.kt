/*
 * Events a payment flow reports: success, cancel, failure and post-payment VIP sync.
 */
package com.ralledor.pay

import com.ralledor.pay.vip.VipInfo

interface IPayCallback {
    fun onSuccess()
    fun onCancel()
    fun onFailed(code: Int, message: String?)
    fun onSyncVipAfterPay(vipInfo: VipInfo)
}
