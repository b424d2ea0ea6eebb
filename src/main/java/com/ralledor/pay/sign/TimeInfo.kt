/*
 * Server time payload that Gson maps from the unix_time and str_time fields.
 */
package com.ralledor.pay.sign

import com.google.gson.annotations.SerializedName

data class TimeInfo(
        @SerializedName("unix_time") var unixTime: Long,
        @SerializedName("str_time") var strTime: String
)
