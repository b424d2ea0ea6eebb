/*
 * Receives the VipInfo that VipManager's login sync settles on and stores.
 */
package com.ralledor.pay.vip

interface IVipSyncCallBack {
    fun onSyncVipAfterLogin(vipInfo: VipInfo)
}
