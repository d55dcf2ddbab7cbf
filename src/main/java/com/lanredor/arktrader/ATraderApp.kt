/*
 * Sets up the app process and holds state the whole app shares. onCreate stores the application
 * context, creates the Prefs store, starts Firebase and registers this object for activity
 * callbacks, so those companion fields are set before any activity or broadcast uses them. The
 * resumed and paused callbacks track the single activity that currentActivity returns. WorkManager
 * reads its configuration from the Configuration.Provider getter. Prefs wraps one private
 * SharedPreferences file with typed push and pull.
 */
package com.lanredor.arktrader

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.lanredor.arktrader.view.MainActivity

class ATraderApp : Application(), Application.ActivityLifecycleCallbacks, Configuration.Provider {

    companion object {
        const val REQUEST_INSTALL_PERMISSION = 1001
        /**
         * Reading any of these lateinit fields before it is assigned throws
         * UninitializedPropertyAccessException; MainActivity.onCreate is what sets mainActivity.
         */
        lateinit var prefs: Prefs
        lateinit var appContext: Context
        lateinit var mainActivity: MainActivity
        var performLogin = false
        var updateHoldingMargin = false
        private var resumedActivity: Activity? = null

        fun currentActivity(): Activity? = resumedActivity
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
        prefs = Prefs(this)
        FirebaseApp.initializeApp(this)
        registerActivityLifecycleCallbacks(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onActivityResumed(activity: Activity) {
        resumedActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared only when the pausing activity is the one recorded, so a late pause of another
        // activity does not erase the one that has since resumed.
        if (resumedActivity == activity) resumedActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    /** The app's settings, kept in SharedPreferences. */
    class Prefs(context: Context) {
        private val preferences = context.getSharedPreferences("ATraderPrefs", Context.MODE_PRIVATE)

        /**
         * Only String, Boolean and Int values are written; any other type leaves the editor empty,
         * and apply still runs, which writes asynchronously.
         */
        fun push(key: String, value: Any) {
            val editor = preferences.edit()
            when (value) {
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
            }
            editor.apply()
        }

        /**
         * The default's runtime type picks the getter: pull(k, 5) reads an Int and pull(k, "")
         * reads a String, while a default of any other type, or null, comes back unchanged; a
         * stored value of a different type makes SharedPreferences throw ClassCastException.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> pull(key: String, default: T): T = when (default) {
            is String -> preferences.getString(key, default)
            is Boolean -> preferences.getBoolean(key, default)
            is Int -> preferences.getInt(key, default)
            else -> default
        } as T
    }
}
