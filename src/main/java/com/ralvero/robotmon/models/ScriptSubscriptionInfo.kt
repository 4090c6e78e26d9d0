/*
 * Per-plan or per-package subscription state that SubscriptionHandler resets and then fills from
 * billing purchases.
 */
package com.ralvero.robotmon.models

data class ScriptSubscriptionInfo(val scriptId: String, val rocketTime: Long,
    val userPlan: String,var subscribing: Boolean, var orderId: String,var isCancelled: Boolean = false, var isAutoRenewing: Boolean = true)
