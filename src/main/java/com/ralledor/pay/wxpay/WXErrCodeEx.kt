package com.ralledor.pay.wxpay

/**
 * The kit's own pay error codes, beside WeChat's BaseResp.ErrCode.
 */
object WXErrCodeEx {

    fun getMessageByCode(code: Int): String {
        return when (code) {
            1000 -> "未安装微信或微信版本过低"
            1001 -> "签名参数不完整"
            1002 -> "未确认到支付结果"
            else -> "未知错误"
        }
    }
}
