package app.intent

import android.content.Context
import android.content.Intent
import c.g_2

/**
 * A [d.a_2] that wraps [c.g_2] as parameter to the Activity Result
 * APIs, dispatches it as an intent built with ACTION_INTENT_SENDER_REQUEST, and returns the
 * result.
 */
class IntentSenderRequestContract : d.a_2<g_2, c.a_2>() {

    companion object {
        /**
         * These action and extra keys are matched as exact strings, so they must stay unchanged.
         */
        const val ACTION_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
        const val EXTRA_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"
    }

    override fun a(context: Context, input: g_2): Intent {
        val intent: Intent = Intent(ACTION_INTENT_SENDER_REQUEST)
            .putExtra(EXTRA_INTENT_SENDER_REQUEST,
                input
            )
        return intent
    }

    override fun c(resultCode: Int, intent: Intent?): c.a_2 {
        // The result code and intent are passed through as-is; a null intent stays null.
        return c.a_2(resultCode, intent)
    }
}
