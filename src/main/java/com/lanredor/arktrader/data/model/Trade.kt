/*
 * Describes one position or order, including the orders managed under it, and prices it against
 * the live quotes in SymbolsRepository. For parceling, the whole object, nested lists included,
 * travels as one Gson JSON string, and createFromParcel rebuilds a new Trade from that string.
 */
package com.lanredor.arktrader.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.lanredor.arktrader.data.AppManager
import com.lanredor.arktrader.data.global.PosType
import com.lanredor.arktrader.data.repository.SymbolsRepository
import java.util.Date

/** A position, or an order, of the logged-in account. Times are the server's, in epoch milliseconds. */
class Trade : Parcelable {
    var ticketID = 0L
    var positionTicketID = 0L
    var posType = 0
    var script = Symbol()
    var posAmount = 0.0
    var posClosedAmount = 0.0
    var posPrice = 0.0
    var currentPrice = 0.0
    var refCurrencyPrice = 0.0
    var commission = 0.0
    var userCurrencyBidPrice = 0.0
    var pl = 0.0
    var values = 0.0
    var closeAmount = 0.0
    var closePrice = 0.0
    var posTime = 0L
    var orderTime = 0L
    var posDateTime = ""
    var orderDateTime = ""
    var mManageOrdersList = ArrayList<Trade>()

    /** The symbol with its live quote. */
    val symbol: Symbol?
        get() = SymbolsRepository.getSymbolById(script.id)

    /** A buy is valued at the bid, a sell at the ask. */
    fun calculateCurrentPrice(calculatePL: Boolean) {
        // Returns with every field unchanged when script.id is not in SymbolsRepository.mSymbols.
        val quote = symbol ?: return
        currentPrice = if (posType == PosType.BUY.value) quote.bid else quote.ask
        if (calculatePL) {
            val openAmount = posAmount - posClosedAmount
            val direction = if (posType == PosType.BUY.value) 1 else -1
            // Example: a buy of 0.5 GOLD at 2010 with bid 2000 gives currentPrice 2000, pl (2000 −
            // 2010) × 0.5 × 1 = −5 and values 1000; a posType other than BUY's 1 counts as a sell,
            // with direction −1.
            pl = (currentPrice - posPrice) * openAmount * direction
            values = currentPrice * openAmount
        }
    }

    fun setPosDateTime() {
        posDateTime = AppManager.instance.formatSystemDateTime(Date(posTime), 1, 0, true)
    }

    fun setOrderDateTime() {
        orderDateTime = AppManager.instance.formatSystemDateTime(Date(orderTime), 1, 0, true)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    /**
     * Naming the companion CREATOR gives Trade the static CREATOR field that Parcelable looks for.
     */
    companion object CREATOR : Parcelable.Creator<Trade> {
        override fun createFromParcel(source: Parcel): Trade = Gson().fromJson(source.readString(), Trade::class.java)
        override fun newArray(size: Int) = arrayOfNulls<Trade>(size)
    }
}
