/*
 * Shared helpers: lenient parsing of strings, both BigDecimal kinds, ints and EditText text into
 * Double with 0.0 as fallback, Crashlytics wrappers that catch their own exceptions, console
 * logging, environment-dependent version labels, and three-decimal floor rounding. All the parsing
 * extensions end in String.doubleOrZero, and roundOffDecimal reuses it to read back its formatted
 * result. Everything sits in the companion object, so callers need no instance.
 */
package com.lanredor.arktrader.utils

import android.icu.math.BigDecimal
import android.widget.EditText
import com.lanredor.arktrader.BuildConfig
import com.lanredor.arktrader.data.AppManager
import com.lanredor.arktrader.data.global.AppConfig
import com.lanredor.arktrader.data.repository.ServersRepository
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class UtilsGeneral {

    companion object {

        /**
         * Commas are removed as grouping separators and a leading dot gets a 0 prefix, so
         * "1,234.5" gives 1234.5 and ".5" gives 0.5; empty or unparseable text yields 0.0.
         */
        fun String.doubleOrZero(): Double {
            val str = replace(",", "")
            return (if (str.startsWith(".")) "0$str" else str).toDoubleOrNull() ?: 0.0
        }
        /**
         * The ICU value is converted to java.math.BigDecimal and read through its plain,
         * non-exponent string; null gives 0.0.
         */
        fun BigDecimal?.doubleOrZero(): Double = this?.toBigDecimal()?.toPlainString()?.doubleOrZero() ?: 0.0
        fun java.math.BigDecimal?.doubleOrZero(): Double = this?.toPlainString()?.doubleOrZero() ?: 0.0
        fun Int.doubleOrZero(): Double = this.toString().doubleOrZero()
        fun EditText.doubleOrZero(): Double = this.text.toString().doubleOrZero()

        /**
         * An Exception thrown by Crashlytics is swallowed so logging does not interrupt the
         * caller.
         */
        fun firebaseLog(log: String) {
            try {
                Firebase.crashlytics.log(log)
            }
            catch (e: Exception){
                //Do Nothing
            }
        }

        fun firebaseRecordException(e: Exception) {
            try {
                // Server URL and user name are logged before recordException so they accompany the
                // report; an exception here is caught and printed, not rethrown.
                Firebase.crashlytics.log("Server url: " + ServersRepository.currentServer.serverUrlWithProxy)
                Firebase.crashlytics.log("userId: " + AppManager.instance.currentUser().userName)
                Firebase.crashlytics.recordException(e)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun addFirebaseUserId(userId: String) {
            try {
                Firebase.crashlytics.setUserId(userId)
            } catch (e: Exception) {
                //Do Nothing
            }
        }

        /*Print  Log*/
        fun log(text: String){
            if(AppConfig.shouldLogForDebugging){
                println(" [arkTrader] : $text")
            } else {
                println(" [arkTrader] : $text")
            }
        }

        val appVersionString: String
            get() = BuildConfig.VERSION_NAME

        val appBuildString: String
            get() = BuildConfig.VERSION_CODE.toString()

        /**
         * Only PRODUCTION gets the bare label; STAGING appends " - QA", SANDBOX and any other
         * value append " - DEV".
         */
        val beautifiedAppVersionInfo: String
            get() = if (AppConfig.enumAppEnvironment == EnumAppEnvironment.SANDBOX) "Version " + appVersionString+" - DEV"
            else if (AppConfig.enumAppEnvironment == EnumAppEnvironment.STAGING) "Version " + appVersionString+" - QA"
            else if (AppConfig.enumAppEnvironment == EnumAppEnvironment.PRODUCTION) "Version " + appVersionString
            else "Version " + appVersionString+" - DEV"

        val apiBaseUrl: String
            get() = if (AppConfig.enumAppEnvironment == EnumAppEnvironment.SANDBOX) ""
            else if (AppConfig.enumAppEnvironment == EnumAppEnvironment.STAGING) ""
            else if (AppConfig.enumAppEnvironment == EnumAppEnvironment.PRODUCTION) ""
            else ""

        fun roundOffDecimal(number: Double): Double?{
            // Locale.US keeps the dot separator that doubleOrZero expects; FLOOR rounds toward
            // negative infinity, so 2.3459 becomes 2.345 and -1.2341 becomes -1.235.
            val df = DecimalFormat("#.###", DecimalFormatSymbols(Locale.US))
            df.roundingMode = RoundingMode.FLOOR
            return df.format(number).doubleOrZero()
        }

        /*Check if # is present in the string. If yes, just replace it with five spaces and return the text*/
        fun replaceString(input: String): String {
            return input.replace("#", "     ")
        }
    }
}
