package com.ralledor.pay.alipay

/**
 * Alipay's resultStatus values; 9000 (paid) and 6001 (cancelled) are handled by AliPay itself.
 */
object AliResultCode {

    private val texts = mapOf(
        "8000" to "正在处理中，支付结果未知",
        "4000" to "订单支付失败",
        "5000" to "重复请求",
        "6001" to "用户中途取消",
        "6002" to "网络连接出错",
        "6004" to "支付结果未知"
    )

    fun getIntCodeByString(resultStatus: String?): Int = resultStatus?.toIntOrNull() ?: -1

    fun getTextByCode(resultStatus: String?): String = texts[resultStatus] ?: "未知错误"
}
