/*
 * DataModel serves only as a namespace for the nested request classes. Each form holds one message
 * that defaults to empty.
 */
package com.lanredor.arktrader.data.model

/** The request forms of the trading API and the answers the server gives for each. */
class DataModel {
    class MarketForm(val message: String = "")
    class EntryOrderForm(val message: String = "")
    class SltpOrderForm(val message: String = "")
    class CloseMarketForm(val message: String = "")
    class CloseByHedgeForm(val message: String = "")
    class FrequentAlertForm(val message: String = "")
    class PriceAlertForm(val message: String = "")
    class UpdatePriceForm(val message: String = "")
    class CreditLoanForm(val message: String = "")
    class UpdateCreditLoanForm(val message: String = "")
    class CashRequestForm(val message: String = "")
    class UpdateCashRequestForm(val message: String = "")

    /**
     * Gson writes this as the JSON body of the SendDeviceToken POST, with token and platform
     * fields.
     */
    class SendDeviceTokenRequestModel(val token: String, val platform: String)
}
