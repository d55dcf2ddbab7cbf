/*
 * Holds the totals of one net deal alongside their display text. type, amount and the two average
 * prices change only through their setters, which take a format flag: true also refreshes the
 * matching text through AppManager's formatters, and false leaves the old text in place. clearData
 * zeroes the totals but keeps the symbol and side.
 */
package com.lanredor.arktrader.data.model

import com.lanredor.arktrader.data.AppManager
import com.lanredor.arktrader.data.global.PosType
import com.lanredor.arktrader.data.repository.SymbolsRepository
import java.math.BigDecimal

/** The open positions of one symbol and side, taken together. With format, a setter also updates the text shown. */
class NetDeal {
    var symbolId = 0
    var symbolName = ""
    var symbolPipLocation = 0
    var currenPrice: BigDecimal = BigDecimal.ZERO
    var sourcePositions = ArrayList<Trade>()
    var netRequiredMargin = 0.0
    var profitLoss: BigDecimal = BigDecimal.ZERO
    var commission: BigDecimal = BigDecimal.ZERO
    var netHedged: BigDecimal = BigDecimal.ZERO
    var userCurrencyAvgBid: BigDecimal = BigDecimal.ZERO
    var type = PosType.BUY
        private set
    var positionTypeText = ""
    var amount: BigDecimal = BigDecimal.ZERO
        private set
    var amountText = ""
    var averageOpenPrice: BigDecimal = BigDecimal.ZERO
        private set
    var averageOpenPriceText = ""
    var averageRefPrice: BigDecimal = BigDecimal.ZERO
        private set
    var averageRefPriceText = ""

    /**
     * Looked up on each read, so it reflects SymbolsRepository.mSymbols at that moment; it is null
     * when symbolId is not there.
     */
    val symbol: Symbol?
        get() = SymbolsRepository.getSymbolById(symbolId)

    fun clearData() {
        sourcePositions.clear()
        netRequiredMargin = 0.0
        profitLoss = BigDecimal.ZERO
        commission = BigDecimal.ZERO
        netHedged = BigDecimal.ZERO
        userCurrencyAvgBid = BigDecimal.ZERO
        // The format flag is true here, so the cleared texts show zero rather than the previous
        // totals.
        setAmount(BigDecimal.ZERO, true)
        setAverageOpenPrice(BigDecimal.ZERO, true)
        setAverageRefPrice(BigDecimal.ZERO, true)
    }

    fun setType(type: PosType, format: Boolean) {
        this.type = type
        // Any type other than BUY shows as Sell.
        if (format) positionTypeText = if (type == PosType.BUY) "Buy" else "Sell"
    }

    fun setAmount(amount: BigDecimal, format: Boolean) {
        this.amount = amount
        if (format) amountText = AppManager.instance.formatAmount(amount)
    }

    fun setAverageOpenPrice(price: BigDecimal, format: Boolean) {
        averageOpenPrice = price
        // A missing symbol is formatted with a blank Symbol() rather than failing.
        if (format) averageOpenPriceText = AppManager.instance.formatPrice(price.toDouble(), symbol ?: Symbol())
    }

    fun setAverageRefPrice(price: BigDecimal, format: Boolean) {
        averageRefPrice = price
        // Formatted without a symbol, unlike averageOpenPrice.
        if (format) averageRefPriceText = AppManager.instance.formatPrice(price.toDouble())
    }
}
