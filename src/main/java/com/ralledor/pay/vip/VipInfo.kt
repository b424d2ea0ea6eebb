package com.ralledor.pay.vip

import com.google.gson.annotations.SerializedName

/**
 * 用户最终的vip信息（login或pay后，服务器处理后的vip信息）
 */
data class VipInfo(

    var vip: Int = 0, // 1:vip,

    @SerializedName("vip_start")
    var vipStart: String = "", // yyyy-MM-dd
    @SerializedName("vip_end")
    var vipEnd: String = "", // yyyy-MM-dd

    @SerializedName("vip_times")
    var vipTimes: Int = 0,

    @SerializedName("server_time")
    var serverTime: Long = 0, // unix时间戳
    var days: Int = 0,
    var openIdList: HashSet<String> = HashSet() // 本地记录的openid集合

)
