/*
 * Checks how open positions become net deals and how positions and orders are repriced from their
 * symbols' quotes. The tests fill TradesRepository directly and read the results from buyNetDeals,
 * sellNetDeals, quotesLabelList and FSRepository.mFs. As the asserted prices show, EURUSD (symbol
 * 1) trades at bid 1.1 and ask 1.2, and symbol 2 at bid 2000 and ask 2001.
 */
package com.lanredor.arktrader

import com.lanredor.arktrader.data.global.PosType
import com.lanredor.arktrader.data.repository.FSRepository
import com.lanredor.arktrader.data.repository.TradesRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class NetDealsTest : AppTest() {

    @Test
    fun openPositionsGroupIntoNetDealsBySymbolAndSide() {
        startMainActivity()
        TradesRepository.mPositions += listOf(
            trade(1, PosType.BUY, 1, 2.0, 1.0).apply { commission = 1.0; refCurrencyPrice = 3.0; userCurrencyBidPrice = 1.0 },
            trade(2, PosType.BUY, 1, 3.0, 1.5).apply { posClosedAmount = 1.0; commission = 2.0; refCurrencyPrice = 4.0; userCurrencyBidPrice = 2.0 },
            trade(3, PosType.SELL, 1, 1.0, 1.3),
            trade(4, PosType.SELL, 2, 0.5, 1990.0)
        )
        // Repricing runs first so that each trade carries the pl that the net deal profit sums.
        app.updatePLCurrentPriceForAllPositions()
        repeat(2) { // the second run reuses the net deals of the first
            // The test treats one more GetFS broadcast as the end of that run.
            val loaded = broadcasts("com.lanredor.arktrader.GetFS").size
            app.initNetDeals()
            idleUntil { broadcasts("com.lanredor.arktrader.GetFS").size > loaded }
        }
        // Trades 1 and 2 merge into one EURUSD buy. The amount is 2 + (3 - 1 closed) = 4, and the
        // open price is weighted by those amounts, (1.0*2 + 1.5*2)/4 = 1.25; the ref price (3.5)
        // and user bid (1.5) are averaged the same way. Profit sums pl 0.2 and -0.8, and
        // commission is the negated 1 + 2.
        val buy = app.buyNetDeals.single()
        assertEquals("EURUSD", buy.symbolName)
        assertEquals(4.0, buy.amount.toDouble(), 1e-9)
        assertEquals(0.2 - 0.8, buy.profitLoss.toDouble(), 1e-9)
        assertEquals(1.25, buy.averageOpenPrice.toDouble(), 1e-9)
        assertEquals(3.5, buy.averageRefPrice.toDouble(), 1e-9)
        assertEquals(-3.0, buy.commission.toDouble(), 1e-9)
        // netHedged is 4 - 1 = 3 on the EURUSD buy, 0 on its sell, and -0.5 on the lone sell of
        // symbol 2.
        assertEquals(3.0, buy.netHedged.toDouble(), 1e-9)
        assertEquals(1.5, buy.userCurrencyAvgBid.toDouble(), 1e-9)
        val (eurSell, goldSell) = app.sellNetDeals.sortedBy { it.symbolId }
        assertEquals(0.0, eurSell.netHedged.toDouble(), 1e-9)
        assertEquals(-0.5, goldSell.netHedged.toDouble(), 1e-9)
        // Net deals are grouped by symbol id, with the buy listed before the sell.
        assertEquals(setOf(1, 2), app.quotesLabelList.keys)
        assertEquals(listOf(buy, eurSell), app.quotesLabelList[1])

        // The key is the lower-case symbol name followed by the side, so only the EURUSD buy
        // matches.
        app.expandedNetDeal = "eurusdbuy"
        assertTrue(app.isExpandedNetDeal(buy))
        assertFalse(app.isExpandedNetDeal(eurSell))
    }

    @Test
    fun positionsAndOrdersArePricedFromTheirSymbolsQuotes() {
        app.gmtOffSet = 3.0
        app.serverGmtOffset = 1.0
        val buy = trade(1, PosType.BUY, 1, 2.0, 1.0)
        val sell = trade(2, PosType.SELL, 2, 1.0, 2010.0).apply { posTime = 3_600_000 }
        TradesRepository.mPositions += listOf(buy, sell)
        // A buy is priced at the bid, (1.1 - 1.0) * 2 = 0.2, and a sell at the ask, (2010 - 2001)
        // * 1 = 9. The totals are pl 9.2 and value 2 * 1.1 + 2001.
        app.updatePLCurrentPriceForAllPositions(true)
        assertEquals(1.1, buy.currentPrice, 0.0)
        assertEquals(0.2, buy.pl, 1e-9)
        assertEquals(2001.0, sell.currentPrice, 0.0)
        assertEquals(9.0, sell.pl, 1e-9)
        assertEquals(9.2, FSRepository.mFs.totalPL, 1e-9)
        assertEquals(2.2 + 2001.0, FSRepository.mFs.totalValue, 1e-9)
        // posTime one hour after the epoch, plus the net 2-hour offset (3.0 - 1.0), gives 03:00;
        // the entry's 60 s gives 02:01, and the SL/TP pass leaves orderDateTime empty.
        assertEquals("1970-01-01 03:00:00", sell.posDateTime)

        val entry = trade(3, PosType.SELL, 1, 1.0, 1.3).apply { orderTime = 60_000 }
        val stopLoss = trade(4, PosType.BUY, 2, 1.0, 1990.0)
        TradesRepository.mEntryOrders += entry
        TradesRepository.mSltpOrders += stopLoss
        app.updatePLCurrentPriceForAllEntryOrders(true)
        app.updatePLCurrentPriceForAllSltpOrders()
        assertEquals(1.2, entry.currentPrice, 0.0)
        assertEquals("1970-01-01 02:01:00", entry.orderDateTime)
        assertEquals(2000.0, stopLoss.currentPrice, 0.0)
        assertEquals("", stopLoss.orderDateTime)

        // Lookup is by ticket id, and an id that is not held gives null.
        assertSame(sell, app.getPositionByTicketId(2))
        assertNull(app.getPositionByTicketId(5))
    }
}
