/*
 * A serializable response envelope that pairs a numeric code and message with a typed payload.
 */
package com.ralledor.pay.sign

import java.io.Serializable

data class BaseResult<out T>(val code: Int, val msg: String, val data: T) : Serializable
