/*
 * Drives app and TradesRepository against the test server: sending the stored device token and
 * fetching positions end to end. A successful fetch stores and publishes the positions, attaches
 * SL/TP orders by positionTicketID, reprices them and fills the net deals view. An error status or
 * a closed server shows a toast and fails the callback.
 */
package com.lanredor.arktrader

import android.widget.TextView
import com.lanredor.arktrader.data.global.DealStatus
import com.lanredor.arktrader.data.global.PosType
import com.lanredor.arktrader.data.repository.FSRepository
import com.lanredor.arktrader.data.repository.TradesRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ServerCallsTest : AppTest() {

    @Test
    fun aStoredDeviceTokenReachesTheServer() {
        // fetchDeviceToken sends the token stored under FCM_TOKEN, and the server keeps each token
        // it receives.
        ATraderApp.prefs.push("FCM_TOKEN", "fcm-1")
        app.fetchDeviceToken()
        idleUntil { server.deviceTokens.isNotEmpty() }
        assertEquals(listOf("fcm-1"), server.deviceTokens)
    }

    @Test
    fun aTokenThatCannotBeSentIsShownAsAnError() {
        ATraderApp.prefs.push("FCM_TOKEN", "fcm-1")
        // With the server closed, the send fails and surfaces as a failed_connect_server toast.
        server.close()
        app.fetchDeviceToken()
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(context.getString(R.string.failed_connect_server), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun positionsAreStoredPublishedRepricedAndReported() {
        startMainActivity()
        server.positions += listOf(trade(1, PosType.BUY, 1, 2.0, 1.0), trade(2, PosType.SELL, 2, 1.0, 2010.0))
        // positionTicketID 1 ties this order to position 1, whose mManageOrdersList must then hold
        // it.
        val stopLoss = trade(9, PosType.SELL, 1, 2.0, 0.9).apply { positionTicketID = 1 }
        TradesRepository.mSltpOrders += stopLoss
        // Set non-zero to show that the fetch resets currentPL to 0.
        FSRepository.mFs.currentPL = 5.0
        val callback = Callback()
        TradesRepository.getPositions(callback) // the start's fetch came first: orders are now attached
        // Two fetches ran, the start's and this one, so there are two GetOpenPositions broadcasts
        // and four GetFS broadcasts.
        idleUntil { broadcasts("com.lanredor.arktrader.GetOpenPositions").size == 2 && broadcasts("com.lanredor.arktrader.GetFS").size == 4 }
        assertTrue(callback.succeeded)
        assertEquals(DealStatus.FETCHED_ONE, TradesRepository.dealStatus)
        assertEquals(listOf(1L, 2L), TradesRepository.mPositions.map { it.ticketID })
        // The LiveData holds the very list object that mPositions holds.
        assertSame(TradesRepository.mPositions, TradesRepository.mPositionList.value)
        assertEquals(listOf(stopLoss), TradesRepository.mPositions[0].mManageOrdersList)
        assertEquals(0.0, FSRepository.mFs.currentPL, 0.0)
        // 0.2 from the EURUSD buy plus 9.0 from the sell, the same figures NetDealsTest derives.
        assertEquals(0.2 + 9.0, FSRepository.mFs.totalPL, 1e-9)
        assertEquals("EURUSD  Buy  2.00\nGOLD  Sell  1.00", ATraderApp.mainActivity.findViewById<TextView>(R.id.net_deals)!!.text.toString())
    }

    @Test
    fun anErrorStatusOrAFailureIsShownAndPassedToTheCallback() {
        // With a 401 and a message, the callback fails with that message and the same text is
        // toasted.
        server.errorStatus = 401
        server.errorMessage = "Invalid token"
        val rejected = Callback()
        TradesRepository.getPositions(rejected)
        idleUntil { rejected.failure != null }
        assertEquals("Invalid token", rejected.failure!!.message)
        assertEquals("Invalid token", ShadowToast.getTextOfLatestToast())

        server.close()
        val failed = Callback()
        TradesRepository.getPositions(failed)
        idleUntil { failed.failure != null }
        assertFalse(failed.succeeded)
        assertEquals(context.getString(R.string.failed_connect_server), ShadowToast.getTextOfLatestToast())
    }
}
