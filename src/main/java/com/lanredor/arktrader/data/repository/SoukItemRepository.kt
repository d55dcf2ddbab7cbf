/*
 * Holds the symbol id that switchToEsouk shows; it is 0 until something sets it.
 */
package com.lanredor.arktrader.data.repository

object SoukItemRepository {
    var baseScriptId = 0
}
