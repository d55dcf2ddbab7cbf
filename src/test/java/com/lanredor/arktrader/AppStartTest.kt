/*
 * Checks that launching MainActivity loads the served positions and lists their net deals.
 */
package com.lanredor.arktrader

import android.widget.TextView
import com.lanredor.arktrader.data.global.PosType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class AppStartTest : AppTest() {

    @Test
    fun launcherShowsTheNetDealsOfTheServedPositions() {
        server.positions += listOf(
            trade(1, PosType.BUY, 1, 1.0, 1.0), trade(2, PosType.BUY, 1, 2.0, 1.1), trade(3, PosType.SELL, 2, 0.5, 1990.0)
        )
        val activity = startMainActivity()
        assertSame(activity, ATraderApp.mainActivity)
        val netDeals = activity.findViewById<TextView>(R.id.net_deals)!!
        // The two EURUSD buys, 1.0 and 2.0, are expected as one 3.00 line, placed before the GOLD
        // sell.
        assertEquals("EURUSD  Buy  3.00\nGOLD  Sell  0.50", netDeals.text.toString())
    }
}
