package com.lanredor.arktrader.data

import com.lanredor.arktrader.utils.NotificationService

/**
 * Only broadcasts the GetFS notification, with an empty payload.
 */
internal fun AppManager.initNetDealsStep3() {
    NotificationService.instance.postNotification(
        "com.lanredor.arktrader.GetFS",
        ""
    )
}
