/*
 * Shared payment payload: order id, signing query map and one-off flag.
 */
package com.ralledor.pay

open class BasePayInfo(var oid: String = "", var signQueryMap: Map<String, String> = mutableMapOf(), var isOnceOff: Boolean = false) {
}
