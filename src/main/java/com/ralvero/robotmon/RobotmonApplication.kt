/*
 * Sets up app-wide services when the process starts: first the preference store named after the
 * package, then remote config, analytics and billing.
 */
package com.ralvero.robotmon

import android.content.Context
import android.os.Build
import android.provider.Settings
import base.BaseApplication
import com.ralvero.robotmon.utils.AnalyticsLogger
import com.ralvero.robotmon.utils.BillingManager
import com.ralvero.robotmon.utils.StartupTasks
import com.shawnlin.preferencesmanager.PreferencesManager

class RobotmonApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()

        PreferencesManager(this).setName(packageName).init()

        StartupTasks.fetchRemoteConfig()
        AnalyticsLogger(this).initialize()
        BillingManager.getInstance().initialize(this)
    }

    companion object {
        /**
         * Lets Java callers call getDeviceId on the class itself. The ID joins ANDROID_ID and
         * Build.SERIAL with a hyphen.
         */
        @JvmStatic
        fun getDeviceId(context: Context): String {
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) +
                "-" + Build.SERIAL
        }
    }
}
