/*
 * A serializable response envelope with a code, a message, an oid and a typed payload.
 */
package com.ralledor.pay.sign

import java.io.Serializable

data class BaseSignResult<out T>(val code: Int, val msg: String, val oid: String, val data: T) : Serializable
