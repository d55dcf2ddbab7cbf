/*
 * Shared state for the account's positions and orders, plus the ticket ids and closed position
 * that the alerts read. getPositions only enqueues the request; GetTrades fills this object when
 * the answer arrives.
 */
package com.lanredor.arktrader.data.repository

import androidx.lifecycle.MutableLiveData
import com.lanredor.arktrader.data.AppManager
import com.lanredor.arktrader.data.api.RequestCallBack
import com.lanredor.arktrader.data.api.RetrofitClient
import com.lanredor.arktrader.data.global.DealStatus
import com.lanredor.arktrader.data.model.Trade

object TradesRepository {
    var mPositions = ArrayList<Trade>()
    var mEntryOrders = ArrayList<Trade>()
    var mSltpOrders = ArrayList<Trade>()
    val mPositionList = MutableLiveData<ArrayList<Trade>>()
    var dealStatus = DealStatus.FETCHED_NOTHING
    var newTicketId = 0L
    var closeTicketId = 0L
    var closedPosition = Trade()

    fun getPositionById(ticketId: Long) = AppManager.instance.getPositionByTicketId(ticketId)

    /** Each stop-loss or take-profit order goes to the manage orders of its position. */
    fun setManageOrdersForPositions() {
        for (order in mSltpOrders) {
            // Orders whose position is not found are skipped. A second call without clearing the
            // lists adds each order again, so GetTrades clears them first.
            getPositionById(order.positionTicketID)?.mManageOrdersList?.add(order)
        }
    }

    fun getPositions(callback: RequestCallBack?) {
        RetrofitClient.apiInterface.getPositions().enqueue(GetTrades(callback))
    }
}
