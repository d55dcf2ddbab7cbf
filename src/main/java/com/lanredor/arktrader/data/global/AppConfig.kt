/*
 * Global settings: debug logging follows the build type, the environment is a mutable setting that
 * starts at PRODUCTION, and setActivityModes fixes an activity's orientation.
 */
package com.lanredor.arktrader.data.global

import android.app.Activity
import android.content.pm.ActivityInfo
import com.lanredor.arktrader.BuildConfig
import com.lanredor.arktrader.utils.EnumAppEnvironment

object AppConfig {
    val shouldLogForDebugging = BuildConfig.DEBUG
    var enumAppEnvironment = EnumAppEnvironment.PRODUCTION

    /** Every screen of the app runs in portrait. */
    fun setActivityModes(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
