/*
 * Gson shape of one SubscribeMap entry: plan id, its rocketTime, and the packages it covers.
 */
package com.ralvero.robotmon.models

import com.google.gson.annotations.SerializedName

data class SubscriptionInfo(

    @SerializedName("subscribeId")
    val subscribeId: String,

    @SerializedName("rocketTime")
    val rocketTime: Long,

    @SerializedName("packageNames")
    val packageNames: List<String>
)
