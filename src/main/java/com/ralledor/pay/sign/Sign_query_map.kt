package com.ralledor.pay.sign

import java.util.HashMap

/**
 * Each reader returns defValue when the key is absent. The keys match the query names that
 * VipService sends.
 */
fun Map<String, String>.openid(defValue: String): String = this["openid"] ?: defValue

fun HashMap<String, String>.saveOpenid(openid: String) {
    this["openid"] = openid
}

fun Map<String, String>.platform(defValue: String) = this["platform"] ?: defValue

fun HashMap<String, String>.savePlatform(platform: String) {
    this["platform"] = platform
}

fun Map<String, String>.packageName(defValue: String) = this["package"] ?: defValue

fun HashMap<String, String>.savePackageName(packageStr: String) {
    this["package"] = packageStr
}

/**
 * Stored under "project_id".
 */
fun HashMap<String, String>.savePojectId(projectId: String) {
    this["project_id"] = projectId
}

fun HashMap<String, String>.savePriceId(priceId: String) {
    this["price_id"] = priceId
}

fun Map<String, String>.priceId(defValue: String): String = this["price_id"] ?: defValue

fun HashMap<String, String>.saveSubject(subStr: String) {
    this["subject"] = subStr
}
