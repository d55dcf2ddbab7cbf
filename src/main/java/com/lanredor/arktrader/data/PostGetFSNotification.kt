/*
 * An extension on AppManager that reads none of its state; it broadcasts GetFS as GetTrades does.
 */
package com.lanredor.arktrader.data

import com.lanredor.arktrader.utils.NotificationService

/**
 * Only broadcasts the GetFS notification, with an empty payload.
 */
internal fun AppManager.postGetFSNotification() {
    NotificationService.instance.postNotification(
        "com.lanredor.arktrader.GetFS",
        ""
    )
}
