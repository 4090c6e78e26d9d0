/*
 * Receives subscription status results or errors; both methods default to no-ops.
 */
package com.ralvero.robotmon.models

interface HandlerCallback {
    fun onSuccess(userSubscribing: MutableMap<String, ScriptSubscriptionInfo>) {}
    fun onError(userSubscribing: MutableMap<String, ScriptSubscriptionInfo>?, message: String) {}
}
