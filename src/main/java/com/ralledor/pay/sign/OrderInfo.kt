package com.ralledor.pay.sign

/**
 * The data of an order-result call: status 1 means paid, 0 unpaid.
 */
data class OrderInfo(val status: Int = 0)
