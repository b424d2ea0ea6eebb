/*
 * Carries payment parameters as Gson-mapped strings, each defaulting to empty, as a subtype of
 * BasePayInfo.
 */
package com.ralledor.pay.wxpay

import com.google.gson.annotations.SerializedName
import com.ralledor.pay.BasePayInfo

data class WxPayInfo(
    val appid: String = "",
    val sign: String = "",
    val timestamp: String = "",
    val partnerid: String = "",
    @SerializedName(value = "package")
    val packageValue: String = "",
    val noncestr: String = "",
    val prepayid: String = "",
) : BasePayInfo()
