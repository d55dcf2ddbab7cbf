/*
 * Drives the new-position and close-position alerts against served positions, checking each
 * dialog's text and what its positive button does. answer reads the latest dialog's message,
 * clicks the given button and idles until the dialog is gone.
 */
package com.lanredor.arktrader

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.lanredor.arktrader.data.global.PosType
import com.lanredor.arktrader.data.model.Trade
import com.lanredor.arktrader.data.repository.FSRepository
import com.lanredor.arktrader.data.repository.GenericPolicyRepository
import com.lanredor.arktrader.data.repository.SoukItemRepository
import com.lanredor.arktrader.data.repository.TradesRepository
import com.lanredor.arktrader.view.DoTradeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class AlertsTest : AppTest() {

    private fun answer(button: Int): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        dialog.getButton(button).performClick()
        idleUntil { !dialog.isShowing }
        return message
    }

    @Test
    fun collectingANewDealOpensItsSymbolInTheSouk() {
        // Ticket 7 buys 0.5 of symbol 2, which is GOLD in the test symbols, at 2010; the expected
        // message shows this as 0.50 GOLD at 2010.00.
        server.positions += trade(7, PosType.BUY, 2, 0.5, 2010.0)
        val main = startMainActivity()
        // Set after startMainActivity returns, so the positions load has already run when the
        // alert reads these figures.
        FSRepository.mFs.apply { balance = 1000.0; credit = 100.0; usedMargin = 50.0 }
        GenericPolicyRepository.mGenericPolicy.enableESouq = true
        TradesRepository.newTicketId = 7
        app.showNewPositionAlert()
        assertEquals("You opened 0.50 GOLD at 2010.00.\nFree margin:     1,050.00\nYour net amount is now 0.50 GOLD.",
            answer(DialogInterface.BUTTON_POSITIVE))
        assertEquals(2, SoukItemRepository.baseScriptId)
        assertEquals(View.VISIBLE, main.findViewById<TextView>(R.id.esouk)!!.visibility)
        assertEquals("eSouk: GOLD", main.findViewById<TextView>(R.id.esouk)!!.text.toString())
    }

    @Test
    fun tradingMoreAfterAClosedDealOpensANewTradeOnItsSymbol() {
        val main = startMainActivity()
        // A sell of 2.0 EURUSD at 1.3 with 1.0 closed at 1.2; with no positions served, the
        // expected net amount is 0.00.
        val closed = trade(8, PosType.SELL, 1, 2.0, 1.3).apply { closeAmount = 1.0; closePrice = 1.2 }
        TradesRepository.closedPosition = closed
        app.showClosePositionAlert()
        assertEquals("You closed 1.00 EURUSD at 1.20.\nFree margin:         0.00\nYour net amount is now 0.00 EURUSD.\nDo you want to trade more?",
            answer(DialogInterface.BUTTON_POSITIVE))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DoTradeActivity::class.java.name, intent.component!!.className)
        // The first 1 is ActionType.NEW_TRADE's value, and the second is the closed trade's
        // symbol, EURUSD.
        assertEquals(1, intent.getIntExtra("ActionType", 0))
        assertEquals(1, intent.getIntExtra("SymbolId", 0))
        assertEquals("EURUSD", intent.getStringExtra("SymbolName"))
        // assertSame expects the very Trade that was put in the extra, not a copy rebuilt from the
        // parcel.
        assertSame(closed, intent.getParcelableExtra("Index", Trade::class.java))
    }
}
