package app.intent

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract

/**
 * A [ActivityResultContract] that wraps [IntentSenderRequest] as parameter to the Activity Result
 * APIs, dispatches it as an intent built with ACTION_INTENT_SENDER_REQUEST, and returns the
 * result.
 */
class IntentSenderRequestContract : ActivityResultContract<IntentSenderRequest, ActivityResult>() {

    companion object {
        /**
         * These action and extra keys are matched as exact strings, so they must stay unchanged.
         */
        const val ACTION_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
        const val EXTRA_INTENT_SENDER_REQUEST = "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST"
    }

    override fun createIntent(context: Context, input: IntentSenderRequest): Intent {
        return Intent(ACTION_INTENT_SENDER_REQUEST).putExtra(EXTRA_INTENT_SENDER_REQUEST, input)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
        // The result code and intent are passed through as-is; a null intent stays null.
        return ActivityResult(resultCode, intent)
    }
}
