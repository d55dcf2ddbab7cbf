/*
 * Holds one shared, replaceable FS; GetTrades zeroes its currentPL before re-pricing the
 * positions.
 */
package com.lanredor.arktrader.data.repository

/** The account's financial summary. */
class FS {
    var balance = 0.0
    var credit = 0.0
    var usedMargin = 0.0
    var currentPL = 0.0
    var totalPL = 0.0
    var totalValue = 0.0
}

object FSRepository {
    var mFs = FS()
}
