/*
 * Broadcasts an Intent whose action is the notification name, limited to this package; it needs
 * ATraderApp.onCreate to have set appContext first.
 */
package com.lanredor.arktrader.utils

import android.content.Intent
import com.lanredor.arktrader.ATraderApp

/** Posts the app's notifications as broadcasts within the app; the payload rides as the extra "payload". */
class NotificationService {

    companion object {
        val instance = NotificationService()
    }

    fun postNotification(name: String, payload: String) {
        val context = ATraderApp.appContext
        context.sendBroadcast(Intent(name).setPackage(context.packageName).putExtra("payload", payload))
    }
}
