/*
 * Reads and writes the fixed keys of the sign query map, and each reader falls back to defValue
 * when its key is absent.
 */
package com.ralledor.pay.sign

import java.util.HashMap

/**
 * A key that is present with an empty value is returned as is; only a missing key gives defValue.
 */
fun openid(map: Map<String, String>, defValue: String): String = map["openid"] ?: defValue

fun saveOpenid(map: HashMap<String, String>, openid: String) {
    map["openid"] = openid
}

fun platform(map: Map<String, String>, defValue: String) = map["platform"] ?: defValue

fun savePlatform(map: HashMap<String, String>, platform: String) {
    map["platform"] = platform
}

fun packageName(map: Map<String, String>, defValue: String) = map["package"] ?: defValue

fun savePackageName(map: HashMap<String, String>, packageStr: String) {
    map["package"] = packageStr
}

/**
 * Project id and subject have no reader in this file.
 */
fun saveProjectId(map: HashMap<String, String>, projectId: String) {
    map["project_id"] = projectId
}

fun savePriceId(map: HashMap<String, String>, priceId: String) {
    map["price_id"] = priceId
}

fun priceId(map: Map<String, String>, defValue: String): String = map["price_id"] ?: defValue

fun saveSubject(map: HashMap<String, String>, subStr: String) {
    map["subject"] = subStr
}
