/*
 * A pay-info value that holds only the order string, empty by default.
 */
package com.ralledor.pay.alipay

import com.ralledor.pay.BasePayInfo

data class AlipayInfo(val orderInfo: String = "") : BasePayInfo()
