/*
 * Common base for the app's screens; openActivityWithFinish starts the target and then finishes
 * the current screen, so Back does not return to it.
 */
package com.lanredor.arktrader.view

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {

    /** Opens cls in place of this screen; with clearTask, nothing is left behind it. */
    fun openActivityWithFinish(cls: Class<*>, clearTask: Boolean) {
        val intent = Intent(this, cls)
        if (clearTask) intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
