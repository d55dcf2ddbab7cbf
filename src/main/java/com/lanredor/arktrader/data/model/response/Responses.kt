/*
 * Server responses mapped by Gson. GetTradesResponse.data is null when the response has none, and
 * GetTrades then does nothing. Gson builds LoginData through its no-arg constructor, so any key
 * missing from the JSON keeps the default shown here.
 */
package com.lanredor.arktrader.data.model.response

import com.lanredor.arktrader.data.model.Trade

open class BaseResponse

class GetTradesResponse : BaseResponse() {
    var data: ArrayList<Trade>? = null
}

class LoginResponse : BaseResponse() {
    var data = LoginData()

    class LoginData {
        var token = ""
        var userTypeId = "1"
        var gmtOffset = "0"
        var serverGmtOffset = "0"
        var isMultiSession = false
        var amountScaleValue = 2
        var termsAccepted = true
        var canTransferMoney = false
        var canTransferPosition = false
        var creditLoanPercentage = 0
        var enableCashDelivery = false
        var redisKey = ""
        var forceChangePW = false
        var userCurrencyId = "1"
        var twoFactorAuthenticationEnabled = false
        var enableDepositRequest = false
    }
}
