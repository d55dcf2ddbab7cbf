/*
 * Holds one shared session state for the app and provides the helpers the screens use on top of
 * it. setLoginData copies the login response into fields. setSelectedUserId picks the active
 * account, and its loggedInUserId setter then refreshes the stored flags and the subscription. The
 * money, amount, price and date formatters read those fields, including validLotsLocation, the GMT
 * offsets and loggedInUserBaseCurrency. initNetDeals folds TradesRepository.mPositions into
 * per-symbol buy and sell NetDeal lists on a background coroutine, then notifies the main
 * activity. Error text from the server is normalised by checkErrorMessage before it reaches
 * toasts, dialogs or callbacks. The update flow runs in this order: checkIfUpdateAvilable, then
 * downloadAPK, which registers onDownloadComplete, and then installAPK, which unregisters it.
 */
package com.lanredor.arktrader.data

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.lanredor.arktrader.ATraderApp
import com.lanredor.arktrader.BuildConfig
import com.lanredor.arktrader.R
import com.lanredor.arktrader.data.api.RequestCallBack
import com.lanredor.arktrader.data.api.RetrofitClient
import com.lanredor.arktrader.data.global.ActionType
import com.lanredor.arktrader.data.global.PosType
import com.lanredor.arktrader.data.model.DataModel
import com.lanredor.arktrader.data.model.DataModel.CashRequestForm
import com.lanredor.arktrader.data.model.DataModel.CloseByHedgeForm
import com.lanredor.arktrader.data.model.DataModel.CloseMarketForm
import com.lanredor.arktrader.data.model.DataModel.CreditLoanForm
import com.lanredor.arktrader.data.model.DataModel.EntryOrderForm
import com.lanredor.arktrader.data.model.DataModel.FrequentAlertForm
import com.lanredor.arktrader.data.model.DataModel.MarketForm
import com.lanredor.arktrader.data.model.DataModel.PriceAlertForm
import com.lanredor.arktrader.data.model.DataModel.SltpOrderForm
import com.lanredor.arktrader.data.model.DataModel.UpdateCashRequestForm
import com.lanredor.arktrader.data.model.DataModel.UpdateCreditLoanForm
import com.lanredor.arktrader.data.model.DataModel.UpdatePriceForm
import com.lanredor.arktrader.data.model.NetDeal
import com.lanredor.arktrader.data.model.Symbol
import com.lanredor.arktrader.data.model.Trade
import com.lanredor.arktrader.data.model.User
import com.lanredor.arktrader.data.model.response.BaseResponse
import com.lanredor.arktrader.data.model.response.LoginResponse
import com.lanredor.arktrader.data.repository.FSRepository
import com.lanredor.arktrader.data.repository.GenericPolicyRepository
import com.lanredor.arktrader.data.repository.ServersRepository
import com.lanredor.arktrader.data.repository.SoukItemRepository
import com.lanredor.arktrader.data.repository.SymbolsRepository
import com.lanredor.arktrader.data.repository.TradesRepository
import com.lanredor.arktrader.data.repository.UnPwRepository
import com.lanredor.arktrader.data.repository.UserRepository
import com.lanredor.arktrader.utils.ApkDownloadWorker
import com.lanredor.arktrader.utils.UtilsGeneral
import com.lanredor.arktrader.utils.UtilsGeneral.Companion.doubleOrZero
import com.lanredor.arktrader.view.BaseActivity
import com.lanredor.arktrader.view.DoTradeActivity
import com.lanredor.arktrader.view.LoginActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A single mutable instance shared by the whole process. Every field is a public var that other
 * classes read and write directly, with no locking.
 */
class AppManager {

    companion object {
        @Synchronized
        fun getInstance() = instance
        @JvmField val instance = AppManager()
    }

    var jsonServerUrl = "https://www.tradeapp.example/serials/"
    var baseUrl = ""
    var currentServerName = ""
    var password = ""
    /**
     * The user's offset from GMT in hours, which may be fractional. formatSystemDateTime combines
     * it with serverGmtOffset to shift timestamps.
     */
    var gmtOffSet = 0.0
    /**
     * setLoginData overwrites this. setSelectedUserId gives value 2 its own account-selection
     * rule, and every other value shares the default rule.
     */
    var userTypeId = 1
    /**
     * The number of decimal places formatAmount uses. It defaults to 2 and is replaced by
     * amountScaleValue at login.
     */
    var validLotsLocation = 2
    var goToBackground = false
    var comeFromBackground = false
    var isCartView = false
    /**
     * The field is assigned before currentUser() runs because currentUser() looks up the account
     * by this id. If no account matches, a default User is returned, and its isPhysical value is
     * what gets stored.
     */
    var loggedInUserId = ""
        set(value) {
            field = value
            val user = currentUser()
            ATraderApp.prefs.push("isPhysical", user.isPhysical)
            JedisClient.resubscribeCredis()
        }
    var isJedisRunning = false
    var selectedAccountId: String? = null
    var isMultiSession: Boolean = false
    var serverGmtOffset = 0.0
    var serversFetched = false

    var showSummaryBottom = false
    var showCloseAlert = false
    /**
     * Assigned only inside sendDeviceToken. Reading it before the first send throws
     * UninitializedPropertyAccessException, as with any lateinit.
     */
    private lateinit var mSendTokenCall: Call<BaseResponse>

    /**
     * Keyed by symbol id. Both maps are cleared and refilled on every initNetDeals run, and the
     * opposite-side map is used there to work out netHedged.
     */
    var ntBuyPositions = HashMap<Int, NetDeal>()
    var ntSellPositions = HashMap<Int, NetDeal>()
    /**
     * The lists the UI reads after onNetDealsLoaded. Entries are added in the iteration order of
     * ntBuyPositions and ntSellPositions.
     */
    var buyNetDeals = ArrayList<NetDeal>()
    var sellNetDeals = ArrayList<NetDeal>()
    /**
     * Compared case-insensitively in isExpandedNetDeal against symbolName followed by
     * positionTypeText. For example, "EURUSD" and "Buy" give "EURUSDBuy".
     */
    var expandedNetDeal = ""

    /**
     * Compared with EXTRA_DOWNLOAD_ID in onDownloadComplete and passed to DownloadManager in
     * installAPK. This class only reads it; nothing here assigns it after the initial 0.
     */
    var downloadID: Long = 0

    var enableDeposit = false
    var isTermsAccepted = true
    var canTransferPosition = false
    var canTransferMoney = false
    var forceChangePw = false
    var creditLoanPercentage = 0
    var enableCashDelivery = false
    var redisKey = ""
    var twoFactorAuthenticationEnabled = false
    var historyPeoriodIndex = 0
    var historyModeIndex = 0

    /**
     * Kept as a String id from the login response, which is why the comparison in
     * convertToUserBaseCurrency uses string equality.
     */
    var loggedUserCurrencyId = "1"

    /**
     * The currency symbol used for conversion. An id of 0 or 1 makes convertToUserBaseCurrency and
     * convertToSpecificBaseCurrency return values unchanged.
     */
    var loggedInUserBaseCurrency = Symbol()

    /**
     * Must run after a successful login and before any request that needs the token. The token is
     * set on RetrofitClient for live calls and also saved under "TOKEN" for later sessions.
     */
    fun setLoginData(response: LoginResponse) {
        RetrofitClient.token = response.data.token
        ATraderApp.prefs.push("TOKEN", response.data.token)
        userTypeId = response.data.userTypeId.toInt()
        gmtOffSet = response.data.gmtOffset.doubleOrZero()
        isMultiSession = response.data.isMultiSession
        serverGmtOffset = response.data.serverGmtOffset.doubleOrZero()
        validLotsLocation = response.data.amountScaleValue
        isTermsAccepted = response.data.termsAccepted
        canTransferMoney = response.data.canTransferMoney
        canTransferPosition = response.data.canTransferPosition
        creditLoanPercentage = response.data.creditLoanPercentage
        enableCashDelivery = response.data.enableCashDelivery
        redisKey = response.data.redisKey
        forceChangePw = response.data.forceChangePW
        loggedUserCurrencyId = response.data.userCurrencyId
        twoFactorAuthenticationEnabled = response.data.twoFactorAuthenticationEnabled
        enableDeposit = response.data.enableDepositRequest
    }

    /**
     * Persists the chosen account under SELECTED_ACCOUNT_ID and then loads it into loggedInUserId.
     * For userTypeId 2, it takes the saved account whose "name @ server" text equals
     * UnPwRepository.loggedInUserName, and falls back to the first user. Other types keep the
     * previous choice while it is still in the list. For example, users [A, B] with previous B
     * keep B, while a previous C switches to A.
     */
    fun setSelectedUserId(users: List<User>) {
        val currentUserId = users.map { it.id }
        val previousID = ATraderApp.prefs.pull("SELECTED_ACCOUNT_ID", "")
        when (userTypeId) {
            2 -> {
                val accountDetail =
                    UnPwRepository.accountDetailsList.find { it.name + " @ " + it.server == UnPwRepository.loggedInUserName }
                if (accountDetail != null) {
                    ATraderApp.prefs.push("SELECTED_ACCOUNT_ID", accountDetail.userID)
                } else {
                    ATraderApp.prefs.push("SELECTED_ACCOUNT_ID", currentUserId[0])
                }
            }

            else -> {
                // With an empty user list nothing is written, so the earlier stored id, or "",
                // stays in place.
                if (!currentUserId.contains(previousID) && currentUserId.isNotEmpty())
                    ATraderApp.prefs.push("SELECTED_ACCOUNT_ID", currentUserId[0])
            }
        }
        // Reading the value back from prefs keeps the field equal to what is persisted. The
        // assignment always runs the setter, even when the id has not changed.
        loggedInUserId = ATraderApp.prefs.pull("SELECTED_ACCOUNT_ID", "")
    }

    /**
     * Uses findLast, so if two accounts share an id, the later one wins. With no accounts or no
     * match, callers get a default User rather than null.
     */
    fun currentUser(): User =
        if (UserRepository.accounts.isNotEmpty()) UserRepository.accounts.findLast { it.id == loggedInUserId }
            ?: User() else User()

    fun clearData() {

    }

    //region FCM

    fun fetchDeviceToken() {
        // The cached token is used first, and Firebase is asked only when the pref is empty. A
        // token fetched here is sent but not written back to FCM_TOKEN by this method.
        var fcmToken = ATraderApp.prefs.pull("FCM_TOKEN", "")
        if (fcmToken.isEmpty()) {
            // The listener runs asynchronously after this method returns. If the fetch fails, the
            // error is only logged and nothing is sent.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(
                        ContentValues.TAG, "Fetching FCM registration token failed",
                        task.exception
                    )
                    return@OnCompleteListener
                }
                fcmToken = task.result.toString()
                sendDeviceToken(fcmToken)
            })
        } else {
            sendDeviceToken(fcmToken)
        }
    }

    /**
     * Posts the token with the platform string "android". Each call replaces the stored Call
     * object, so the field holds only the most recent request.
     */
    private fun sendDeviceToken(token: String) {
        mSendTokenCall = RetrofitClient.apiInterface.sendDeviceToken(
            DataModel.SendDeviceTokenRequestModel(
                token,
                "android"
            )
        )
        // onResponse logs without looking at the HTTP status. Only transport-level failures reach
        // showError.
        mSendTokenCall.enqueue(object : Callback<BaseResponse?> {
            override fun onResponse(
                call: Call<BaseResponse?>,
                response: Response<BaseResponse?>
            ) {
                Log.d("FCM", "Sent FCM token successfully.")
            }

            override fun onFailure(call: Call<BaseResponse?>, t: Throwable) {
                // A null callback makes showError show both a toast and a dialog, because no
                // caller exists to handle the failure.
                showError(t, null)
            }
        })
    }

    //endregion

    //region Utils

    fun showError(t: Throwable, callback: RequestCallBack?) {
        // Normalises the message first. Without a callback, the user gets a toast at once and a
        // dialog posted to the main looper, because dialogs must be built on the UI thread. The
        // dialog is skipped when there is no current activity or it is finishing. With a callback,
        // only the callback is told.
        val message = checkErrorMessage(t.message)
        if (callback == null) {
            Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_SHORT).show()
            Handler(Looper.getMainLooper()).post {
                val mainActivity = ATraderApp.currentActivity()
                if (mainActivity != null && !mainActivity.isFinishing) {
                    AlertDialog.Builder(mainActivity)
                        .setTitle(currentServerName)
                        .setMessage(message)
                        .setPositiveButton(ATraderApp.appContext.getString(R.string.btn_ok)) { dialog, _ ->
                            dialog.cancel()
                        }
                        .show()
                }
            }
        }
        // The callback receives a new Throwable carrying the normalised text, not the original
        // exception.
        callback?.onFailure(Throwable(message))
    }


    /**
     * A case-insensitive "session has been expired" match sends the user to the login screen. The
     * toast and the callback still run afterwards, in both the expired and the ordinary case.
     */
    fun showError(errorJson: String?, callback: RequestCallBack? = null) {
        val message = checkErrorMessage(errorJson)
        if (message.contains("session has been expired", true)) {
            startLoginActivity()
        }
        Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_SHORT).show()
        callback?.onFailure(Throwable(message))
    }

    /**
     * On expiry it returns true without a toast or callback, leaving the caller to handle it. Any
     * other error is toasted, passed to the callback, and gives false.
     */
    fun isSessionExpired(errorJson: String?, callback: RequestCallBack? = null): Boolean {
        val message = checkErrorMessage(errorJson)
        if (message.contains("session has been expired", true)) {
            return true
        }
        Toast.makeText(ATraderApp.appContext, message, Toast.LENGTH_SHORT).show()
        callback?.onFailure(Throwable(message))
        return false
    }

    /**
     * Starts from the localised generic error and keeps it for null input. Text containing
     * "message" is parsed as JSON and its "message" field is taken. Any parse or field-access
     * exception is recorded, and the default is kept. Other text is used as-is. Fixed rewrites
     * then apply. For example, {"message":"Failed to connect to host"} becomes the
     * failed_connect_server string.
     */
    fun checkErrorMessage(errorJson: String?): String {
        var message: String = ATraderApp.appContext.getString(R.string.request_error_msg)
        if (errorJson != null) {
            message = if (errorJson.contains("message"))
                try {
                    val element = JsonParser().parse(errorJson)
                    element.asJsonObject["message"].asString
                } catch (e: Exception) {
                    UtilsGeneral.firebaseRecordException(e)
                    e.printStackTrace()
                    message
                }
            else errorJson
        }
        if (message.contains("failed to connect to", true))
            message = ATraderApp.appContext.getString(R.string.failed_connect_server)
        // Text with "not found" becomes a generic sentence unless it also has "Receiver Account"
        // (case-sensitive), "Entry order not found." or "ID" (both case-insensitive). For example,
        // "Symbol not found" is replaced. "Invalid user not found" is kept, because "Invalid"
        // contains "id".
        if (message.contains(
                "not found",
                true
            ) && !message.contains("Receiver Account") && !message.contains("Entry order not found.", true) && !message.contains(
                "ID",
                true
            )
        ) {
            message =
                "Something went wrong."
        }
        // Both the stream-end and the name-resolution errors map to the same bad_connection
        // string.
        if (message.contains("unexpected end of stream", true))
            message = ATraderApp.appContext.getString(R.string.bad_connection)
        if (message.contains("unable to resolve", true))
            message = ATraderApp.appContext.getString(R.string.bad_connection)
        return message
    }

    /**
     * Does nothing when no activity is current. Otherwise it unsubscribes and sets loggedOut
     * before navigating. It assumes the current activity is a BaseActivity, and any other type
     * throws ClassCastException at the cast.
     */
    fun startLoginActivity() {
        val activity = ATraderApp.currentActivity()
        if (activity != null) {
            JedisClient.unSubscribe()
            UserRepository.loggedOut = true
            (activity as BaseActivity).openActivityWithFinish(LoginActivity::class.java, true)
        }
    }

    /**
     * Mode 1 adds gmtOffSet minus serverGmtOffset, mode 2 adds the reverse, and any other mode
     * adds nothing. formatType 1 gives the date only, 2 gives the time only, and others give both.
     * hideMS drops ".SSS". For example, user 3.5 and server 2 give +1.5, which is +1 hour and +30
     * minutes.
     */
    fun formatSystemDateTime(
        date: Date,
        fromServerORtoServerORSame: Int,
        formatType: Int,
        hideMS: Boolean
    ): String {
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = date

        val offSet = when (fromServerORtoServerORSame) {
            1 -> gmtOffSet - serverGmtOffset
            2 -> serverGmtOffset - gmtOffSet
            else -> 0.0
        }

        // The minutes come from the fractional hour and keep its sign. For example, -1.5 gives
        // toInt() -1 and minutes -30, so the shift is -1:30.
        val minutes: Int = ((offSet % 1) * 60).toInt()
        calendar.add(Calendar.HOUR_OF_DAY, offSet.toInt())
        calendar.add(Calendar.MINUTE, minutes)
        val milliSecond = if (!hideMS) ".SSS" else ""
        // SimpleDateFormat uses the default locale and time zone here. The offset is applied by
        // moving the calendar time, not by setting a zone.
        val inputPattern: SimpleDateFormat = when (formatType) {
            1 -> {
                SimpleDateFormat("yyyy-MM-dd")
            }
            2 -> {
                SimpleDateFormat("HH:mm:ss" + milliSecond)
            }
            else -> {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss" + milliSecond)
            }
        }
        return inputPattern.format(calendar.time)
    }

    /**
     * Converts only when an explicit price is passed. Otherwise the raw value is shown. The "%,
     * 5.2f" flags add grouping and a leading space for positive numbers, so 1234.5 becomes "
     * 1,234.50", followed by "(sign)" when the user has a currency sign.
     */
    fun formatHistoryMoney(money: BigDecimal, baseCurrencyPrice: Double = -1.0): String {
        var transformedMoney = money.doubleOrZero()
        if (baseCurrencyPrice != -1.0)
            transformedMoney = convertToUserBaseCurrency(money.doubleOrZero(), baseCurrencyPrice)

        val user = currentUser()
        return if (user.currencySign.isNotEmpty())
            "${String.format(Locale.US, "%, 5.2f", transformedMoney)}(${user.currencySign})"
        else
            "${String.format(Locale.US, "%, 5.2f", transformedMoney)}"
    }

    /**
     * Always converts. With the -1.0 sentinel the base currency's own bid is used. The output has
     * two decimals and no grouping, so 1234.5 becomes "1234.50".
     */
    fun formatMoney(money: Double, baseCurrencyPrice: Double = -1.0): String {
        val transformedMoney = if (baseCurrencyPrice == -1.0)
            convertToUserBaseCurrency(money)
        else
            convertToUserBaseCurrency(money, baseCurrencyPrice)
        return String.format(Locale.US, "%.2f", transformedMoney)
    }

    fun formatMoneyNoConvert(money: Double): String {
        return String.format(Locale.US, "%.2f", money)
    }

    /**
     * setScale with ROUND_CEILING rounds toward positive infinity. So 10.001 becomes 10.01, while
     * -10.009 becomes -10.00. The result is then grouped, for example "1,234.01".
     */
    fun formatNetDealMoney(money: BigDecimal, baseCurrencyPrice: Double = -1.0): String {
        val transformedMoney = if (baseCurrencyPrice == -1.0)
            BigDecimal(convertToUserBaseCurrency(money.doubleOrZero()))
        else
            BigDecimal(convertToUserBaseCurrency(money.doubleOrZero(), baseCurrencyPrice))
        return String.format(Locale.US, "%,.2f", transformedMoney.setScale(2, BigDecimal.ROUND_CEILING))
    }

    /**
     * Pads to 12 characters with grouping. A value that prints as "-0.00", such as -0.001, is
     * replaced by an unpadded "0.00", so that one result is shorter than the others.
     */
    fun formatSummaryValue(money: Double): String {
        val formattedMoney = String.format(Locale.US, "%,12.2f", BigDecimal(money))
        return if (formattedMoney.trim().equals("-0.00", true))
            "0.00"
        else
            formattedMoney

    }

    /**
     * Same as formatSummaryValue, except it first converts with the base currency's bid.
     */
    fun formatSummaryMoney(money: Double): String {
        val transformedMoney = convertToUserBaseCurrency(money)
        val formattedMoney = String.format(Locale.US, "%,12.2f", BigDecimal(transformedMoney))
        return if (formattedMoney.trim().equals("-0.00", true))
            "0.00"
        else
            formattedMoney

    }

    /**
     * Unlike formatMoney, it leaves the value unconverted when no price is given, then appends
     * "(sign)" if the current user has one.
     */
    fun formatMoneyWithSign(money: Double, baseCurrencyPrice: Double = -1.0): String {
        val user = currentUser()
        var transformedMoney = money
        if (baseCurrencyPrice != -1.0)
            transformedMoney = convertToUserBaseCurrency(money, baseCurrencyPrice)

        return if (user.currencySign.isNotEmpty())
            "${String.format(Locale.US, "%.2f", transformedMoney)}(${user.currencySign})"
        else
            String.format(Locale.US, "%.2f", transformedMoney)
    }

    /**
     * The decimal count comes from validLotsLocation. For example, with 3, an amount of 1.5 gives
     * "1.500".
     */
    fun formatAmount(amount: Double): String {
        return String.format(Locale.US, "%." + this.validLotsLocation + "f", amount)
    }

    fun formatAmount(amount: BigDecimal): String {
        return String.format(Locale.US, "%." + this.validLotsLocation + "f", amount)
    }

    /**
     * Uses the symbol's own decimalDigits. For example, 4 digits turn 1.23456 into "1.2346".
     */
    fun formatPrice(price: Double, symbol: Symbol): String {
        return String.format(Locale.US, "%." + symbol.decimalDigits + "f", price)
    }

    /**
     * Always exactly two decimals and at least one integer digit, with a dot separator from the US
     * symbols. The "#.#" pattern has no grouping, so 1234.5 gives "1234.50" and 0.5 gives "0.50".
     * DecimalFormat rounds HALF_EVEN by default.
     */
    fun formatPrice(price: Double): String {
        val otherSymbols = DecimalFormatSymbols(Locale.US)
        val df = DecimalFormat("#.#", otherSymbols)
        df.maximumFractionDigits = 2
        df.minimumFractionDigits = 2
        df.minimumIntegerDigits = 1
        return df.format(price)
    }

    /**
     * A linear scan that returns the first position with this ticket id, or null.
     */
    fun getPositionByTicketId(ticketId: Long): Trade? {
        for (index in TradesRepository.mPositions) {
            if (index.ticketID == ticketId)
                return index
        }
        return null
    }

    /**
     * pl and values are read only after calculateCurrentPrice(true) has run on each position. The
     * sums overwrite the FSRepository totals rather than adding to them, and an empty list sets
     * both totals to 0.
     */
    fun updatePLCurrentPriceForAllPositions(formatTime: Boolean = false) {
        var totalPL = 0.0
        var totalValue = 0.0
        for (position in TradesRepository.mPositions) {
            position.calculateCurrentPrice(true)
            totalPL += position.pl
            totalValue += position.values
            if (formatTime)
                position.setPosDateTime()
        }
        FSRepository.mFs.totalPL = totalPL
        FSRepository.mFs.totalValue = totalValue
    }

    /**
     * Refreshes entry orders the same way but produces no totals.
     */
    fun updatePLCurrentPriceForAllEntryOrders(formatTime: Boolean = false) {
        for (position in TradesRepository.mEntryOrders) {
            position.calculateCurrentPrice(true)
            if (formatTime)
                position.setOrderDateTime()
        }
    }

    /**
     * Same refresh for SL/TP orders, again without totals.
     */
    fun updatePLCurrentPriceForAllSltpOrders(formatTime: Boolean = false) {
        for (position in TradesRepository.mSltpOrders) {
            position.calculateCurrentPrice(true)
            if (formatTime)
                position.setOrderDateTime()
        }
    }

    /**
     * Runs on GlobalScope, so it returns at once. The previous lists are copied so that NetDeal
     * objects can be reused by symbol id. Positions are grouped by posType (1 buy, 2 sell) and
     * then by script id. For each symbol, amount is the sum of posAmount minus posClosedAmount and
     * profitLoss is the sum of pl, followed by the weighted averages and netHedged.
     */
    fun initNetDeals(isFromRetry: Boolean = false) {

        GlobalScope.launch {

            val prevSellNetDeals = ArrayList<NetDeal>()
            val prevBuyNetDeals = ArrayList<NetDeal>()
            prevSellNetDeals.addAll(sellNetDeals)
            prevBuyNetDeals.addAll(buyNetDeals)
            sellNetDeals.clear()
            buyNetDeals.clear()
            val globalList = TradesRepository.mPositions

            try {
                // position type 1 is buy, 2 is sell
                val positionsByPosType = globalList.groupBy { it.posType }
                val buyList = positionsByPosType[1]
                val sellList = positionsByPosType[2]
                val buyListByScript = buyList?.groupBy { it.script.id }
                val sellListByScript = sellList?.groupBy { it.script.id }

                ntBuyPositions.clear()
                ntSellPositions.clear()

                buyListByScript?.entries?.forEach { entry ->
                    val scriptId = entry.key
                    val posArray = entry.value

                    val ntDealForScript =
                        prevBuyNetDeals.find { it.symbolId == scriptId } ?: NetDeal()
                    // A reused NetDeal is mutated in place. Any holder of the old object therefore
                    // sees the rebuilt values.
                    ntDealForScript.clearData()

                    val script = SymbolsRepository.getSymbolById(scriptId)
                    // Symbols that SymbolsRepository cannot resolve are skipped, so their
                    // positions do not appear in any net deal.
                    if (script != null) {
                        ntDealForScript.symbolName = script.name
                        ntDealForScript.symbolId = script.id
                        ntDealForScript.setType(PosType.BUY, true)
                        // The deal's current price is taken from the first position in the group.
                        ntDealForScript.currenPrice = BigDecimal(posArray[0].currentPrice)
                        ntDealForScript.symbolPipLocation = script.decimalDigits
                        ntDealForScript.sourcePositions.addAll(posArray)
                        ntDealForScript.netRequiredMargin = 0.0
                        ntBuyPositions[scriptId] = ntDealForScript

                        // Amounts are accumulated through setAmount rather than direct assignment.
                        // For example, open amounts of 2 and 3 give 5.
                        for (position in posArray) {
                            ntDealForScript.setAmount(
                                ntDealForScript.amount.add(BigDecimal(position.posAmount - position.posClosedAmount)),
                                true
                            )
                            ntDealForScript.profitLoss =
                                ntDealForScript.profitLoss.add(BigDecimal(position.pl))
                        }
                    }
                }

                // Mirrors the buy pass above, tagging deals as SELL and filling ntSellPositions.
                sellListByScript?.entries?.forEach { entry ->
                    val scriptId = entry.key
                    val posArray = entry.value

                    val ntDealForScript =
                        prevSellNetDeals.find { it.symbolId == scriptId } ?: NetDeal()
                    ntDealForScript.clearData()

                    val script = SymbolsRepository.getSymbolById(scriptId)
                    if (script != null) {
                        ntDealForScript.symbolName = script.name
                        ntDealForScript.symbolId = script.id
                        ntDealForScript.setType(PosType.SELL, true)
                        ntDealForScript.currenPrice = BigDecimal(posArray[0].currentPrice)
                        ntDealForScript.symbolPipLocation = script.decimalDigits
                        ntDealForScript.sourcePositions.addAll(posArray)
                        ntDealForScript.netRequiredMargin = 0.0
                        ntSellPositions[scriptId] = ntDealForScript

                        for (position in posArray) {
                            ntDealForScript.setAmount(
                                ntDealForScript.amount.add(BigDecimal(position.posAmount - position.posClosedAmount)),
                                true
                            )
                            ntDealForScript.profitLoss =
                                ntDealForScript.profitLoss.add(BigDecimal(position.pl))
                        }
                    }
                }

                // Averages are weighted by open amount. For example, 1.0 at 100 and 3.0 at 104
                // give (100 + 312) / 4 = 103. The divisions use 10 decimal places, rounding
                // HALF_UP.
                ntBuyPositions.values.forEach { nt ->
                    var averageOpenPrice = BigDecimal.ZERO
                    var averageCurrencyOpenPrice = BigDecimal.ZERO
                    var totalDealedAmount = BigDecimal.ZERO
                    var totalComm = BigDecimal.ZERO
                    var userCurrencyTotalBid = BigDecimal.ZERO
                    for (position in nt.sourcePositions) {
                        // The posType check repeats the grouping, since every source position in a
                        // buy deal is already type 1.
                        if (position.posType == 1) {
                            averageOpenPrice = averageOpenPrice.add(
                                BigDecimal.valueOf(position.posPrice).multiply(
                                    BigDecimal.valueOf(
                                        position.posAmount - position.posClosedAmount
                                    )
                                )
                            )
                            averageCurrencyOpenPrice = averageCurrencyOpenPrice.add(
                                BigDecimal.valueOf(position.refCurrencyPrice).multiply(
                                    BigDecimal.valueOf(
                                        position.posAmount - position.posClosedAmount
                                    )
                                )
                            )
                            totalDealedAmount = totalDealedAmount.add(
                                BigDecimal.valueOf(position.posAmount - position.posClosedAmount)
                            )
                            totalComm = totalComm.add(BigDecimal.valueOf(position.commission))
                            userCurrencyTotalBid =
                                userCurrencyTotalBid.add(BigDecimal.valueOf(position.userCurrencyBidPrice))
                        }
                    }
                    // A zero open amount would make BigDecimal.divide throw ArithmeticException,
                    // so the average is set to zero instead.
                    if (totalDealedAmount.compareTo(BigDecimal.ZERO) == 0) {
                        nt.setAverageOpenPrice(BigDecimal.ZERO, true)
                    } else {
                        nt.setAverageOpenPrice(
                            averageOpenPrice.divide(
                                totalDealedAmount,
                                10,
                                RoundingMode.HALF_UP
                            ), true
                        )
                    }
                    if (totalDealedAmount.compareTo(BigDecimal.ZERO) == 0) {
                        nt.setAverageRefPrice(BigDecimal.ZERO, true)
                    } else {
                        nt.setAverageRefPrice(
                            averageCurrencyOpenPrice.divide(
                                totalDealedAmount,
                                10, RoundingMode.HALF_UP
                            ), true
                        )
                    }
                    // Commission is stored negated. For example, a summed commission of 4.5
                    // becomes -4.5.
                    nt.commission = totalComm.multiply(BigDecimal.valueOf(-1))
                    // When the buy amount is at least the sell amount, netHedged becomes the
                    // difference. For example, buy 5 and sell 3 give 2, and equal amounts give 0.
                    // With no sell side it is the full amount.
                    if (ntSellPositions.containsKey(nt.symbolId)) {
                        if (nt.amount.compareTo(ntSellPositions[nt.symbolId]!!.amount) >= 0) {
                            nt.netHedged = nt.amount.subtract(ntSellPositions[nt.symbolId]!!.amount)
                        }
                    } else {
                        nt.netHedged = nt.amount
                    }
                    // A plain mean over all source positions, to 4 places, not weighted by amount.
                    // For example, bids 3.0 and 3.2 give 3.1000.
                    userCurrencyTotalBid =
                        if (userCurrencyTotalBid.compareTo(BigDecimal.ZERO) == 0) {
                            BigDecimal.ZERO
                        } else {
                            userCurrencyTotalBid.divide(
                                BigDecimal(nt.sourcePositions.size),
                                4,
                                RoundingMode.HALF_UP
                            )
                        }
                    nt.userCurrencyAvgBid = userCurrencyTotalBid
                    buyNetDeals.add(nt)
                }
                // The sell pass uses the same arithmetic with posType 2.
                ntSellPositions.values.forEach { nt ->
                    var averageOpenPrice = BigDecimal.ZERO
                    var averageCurrencyOpenPrice = BigDecimal.ZERO
                    var totalDealedAmount = BigDecimal.ZERO
                    var totalComm = BigDecimal.ZERO
                    var userCurrencyTotalBid = BigDecimal.ZERO
                    for (position in nt.sourcePositions) {
                        if (position.posType == 2) {
                            averageOpenPrice = averageOpenPrice.add(
                                BigDecimal.valueOf(position.posPrice).multiply(
                                    BigDecimal.valueOf(
                                        position.posAmount - position.posClosedAmount
                                    )
                                )
                            )
                            averageCurrencyOpenPrice = averageCurrencyOpenPrice.add(
                                BigDecimal.valueOf(position.refCurrencyPrice).multiply(
                                    BigDecimal.valueOf(
                                        position.posAmount - position.posClosedAmount
                                    )
                                )
                            )
                            totalDealedAmount = totalDealedAmount.add(
                                BigDecimal.valueOf(position.posAmount - position.posClosedAmount)
                            )
                            totalComm = totalComm.add(BigDecimal.valueOf(position.commission))
                            userCurrencyTotalBid =
                                userCurrencyTotalBid.add(BigDecimal.valueOf(position.userCurrencyBidPrice))
                        }
                    }

                    if (totalDealedAmount.compareTo(BigDecimal.ZERO) == 0) {
                        nt.setAverageOpenPrice(BigDecimal.ZERO, true)
                    } else {
                        nt.setAverageOpenPrice(
                            averageOpenPrice.divide(
                                totalDealedAmount,
                                10,
                                RoundingMode.HALF_UP
                            ), true
                        )
                    }
                    if (totalDealedAmount.compareTo(BigDecimal.ZERO) == 0) {
                        nt.setAverageRefPrice(BigDecimal.ZERO, true)
                    } else {
                        nt.setAverageRefPrice(
                            averageCurrencyOpenPrice.divide(
                                totalDealedAmount,
                                10,
                                RoundingMode.HALF_UP
                            ), true
                        )
                    }
                    nt.commission = totalComm.multiply(BigDecimal.valueOf(-1))
                    // The sell side gets a value only when it strictly exceeds the buy side,
                    // stored as a negative number. For example, sell 5 and buy 3 give -2, and with
                    // no buy side it is the negated amount.
                    if (ntBuyPositions.containsKey(nt.symbolId)) {
                        if (nt.amount.compareTo(ntBuyPositions[nt.symbolId]!!.amount) > 0) {

                            nt.netHedged =
                                nt.amount.subtract(ntBuyPositions[nt.symbolId]!!.amount).negate()
                        }
                    } else {
                        nt.netHedged = nt.amount.negate()
                    }
                    userCurrencyTotalBid =
                        if (userCurrencyTotalBid.compareTo(BigDecimal.ZERO) == 0) {
                            BigDecimal.ZERO
                        } else {
                            userCurrencyTotalBid.divide(
                                (BigDecimal(nt.sourcePositions.size)),
                                4,
                                RoundingMode.HALF_UP
                            )
                        }
                    nt.userCurrencyAvgBid = userCurrencyTotalBid
                    sellNetDeals.add(nt)
                }
                // Labels are built only after both lists are complete, so each symbol's entry can
                // hold both sides.
                setNetDealsLabels()
                // performLogin is a one-shot flag. The first successful pass after login turns it
                // into updateHoldingMargin and clears it.
                if (ATraderApp.performLogin) {
                    ATraderApp.updateHoldingMargin = true
                    ATraderApp.performLogin = false
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                UtilsGeneral.firebaseRecordException(ex)
            }  finally {
                // The UI callback must run on the main thread, so the code switches dispatcher
                // before calling it.
                withContext(Dispatchers.Main) {
                    ATraderApp.mainActivity.onNetDealsLoaded()
                }
                postGetFSNotification()
                // If positions exist but both lists came out empty, it retries once after 200 ms.
                // Passing isFromRetry = true stops a second retry.
                if (!isFromRetry && TradesRepository.mPositions.isNotEmpty() && sellNetDeals.isEmpty() && buyNetDeals.isEmpty()) {
                    delay(200)
                    initNetDeals(true)
                }
            }

        }

    }

    /**
     * Merges both sides and groups them by symbolId, replacing quotesLabelList. A symbol held on
     * both sides maps to [buy, sell].
     */
    private fun setNetDealsLabels() {
        val netDeals = ArrayList<NetDeal>()
        netDeals.addAll(buyNetDeals)
        netDeals.addAll(sellNetDeals)
        quotesLabelList = netDeals.groupBy { it.symbolId }
    }

    /**
     * Maps the server default (0 to 5) to an index into updateFrequency's array. Value 0 and
     * unknown values map to 2, and 1 to 5 map to 0 to 4. A saved "updateFrequencyId" overrides the
     * mapping. For example, a server default of 1 gives index 0.
     */
    fun getUpdateFrequencyId(): Int {
        val defaultValueServer = ATraderApp.prefs.pull(
            "selectedServerDefaultFrequency",
            0
        )
        val index = when (defaultValueServer) {
            0 -> {
                2
            }
            1 -> {
                0
            }
            2 -> {
                1
            }
            3 -> {
                2
            }
            4 -> {
                3
            }
            5 -> {
                4
            }
            else -> {
                2
            }
        }
        return ATraderApp.prefs.pull("updateFrequencyId", index)
    }

    /**
     * Recomputed on each read. Indexes 0 to 4 select 100, 250, 500, 750 or 1000, so the index must
     * stay in that range. A saved "updateFrequency" overrides the array value.
     */
    val updateFrequency: Int
        get() {
            val freqArr = intArrayOf(100, 250, 500, 750, 1000)
            val defaultValue = freqArr[getUpdateFrequencyId()]
            return ATraderApp.prefs.pull("updateFrequency", defaultValue)
        }

    /**
     * The id is built the same way expandedNetDeal is expected to hold it, and the match ignores
     * case.
     */
    fun isExpandedNetDeal(netDeal: NetDeal): Boolean {
        val dealID = netDeal.symbolName + "" + netDeal.positionTypeText
        return (dealID.equals(expandedNetDeal, true))
    }

    /**
     * Replaced as a whole by setNetDealsLabels, never modified in place.
     */
    var quotesLabelList: Map<Int, List<NetDeal>> = emptyMap()

    /**
     * Falls back to "en" when no language has been saved.
     */
    fun currentLanguage(): String {
        return ATraderApp.prefs.pull("selectedLanguage", "en")
    }

    /**
     * Concatenates the non-empty message of each recognised form type, each followed by "\n".
     * Nulls and other types are ignored, and an empty list gives "". For example, forms with "OK"
     * and "Done" give "OK\nDone\n".
     */
    fun parseResponse(data: List<Any?>): String {
        var message = ""
        data.forEach { dataModel ->
            if (dataModel is MarketForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            } else if (dataModel is EntryOrderForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            } else if (dataModel is SltpOrderForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            } else if (dataModel is CloseMarketForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            } else if (dataModel is CloseByHedgeForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            } else if (dataModel is FrequentAlertForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            } else if (dataModel is PriceAlertForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            } else if (dataModel is UpdatePriceForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            } else if (dataModel is CreditLoanForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            } else if (dataModel is UpdateCreditLoanForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            } else if (dataModel is CashRequestForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            } else if (dataModel is UpdateCashRequestForm) {
                dataModel.let {
                    if (it.message.isNotEmpty()) {
                        message += it.message + "\n"
                    }
                }
            }
        }
        return message
    }

    /**
     * Reads the position for newTicketId, then resets the id to 0 so the alert is not shown twice.
     * It finds the same-side net deal for that symbol and shows the free margin, which is balance
     * plus credit minus usedMargin. A null symbol throws inside the try, which records the error
     * and shows no dialog.
     */
    fun showNewPositionAlert() {
        val value = TradesRepository.getPositionById(TradesRepository.newTicketId) ?: Trade()
        TradesRepository.newTicketId = 0
        // If the position is not found, a default Trade is used, so the side falls through to the
        // sell list unless the default posType equals BUY.
        val tmpNewNetDeal: NetDeal = if (value.posType == PosType.BUY.value) {
            buyNetDeals.findLast { sameSymbol(it, value) } ?: NetDeal()
        } else {
            sellNetDeals.findLast { sameSymbol(it, value) } ?: NetDeal()
        }
        val netRequiredAmount = formatAmount(tmpNewNetDeal.amount)
        try {
            val alertDetails = String.format(
                ATraderApp.appContext.getString(R.string.alert_after_new_position),
                formatAmount(value.posAmount),
                value.symbol!!.name,
                formatPrice(value.posPrice),
                if (currentUser().currencySign.isNotEmpty())
                    "${
                        String.format(
                            Locale.US,
                            "%,12.2f",
                            BigDecimal(FSRepository.mFs.balance + FSRepository.mFs.credit - FSRepository.mFs.usedMargin)
                        )
                    }(${currentUser().currencySign})"
                else String.format(
                    Locale.US,
                    "%,12.2f",
                    BigDecimal(FSRepository.mFs.balance + FSRepository.mFs.credit - FSRepository.mFs.usedMargin)
                ),
                netRequiredAmount,
                value.symbol!!.name
            )

            AlertDialog.Builder(ATraderApp.currentActivity())
                .setTitle(ATraderApp.appContext.getString(R.string.new_deal_taken))
                .setMessage(alertDetails)
                .setPositiveButton(ATraderApp.appContext.getString(R.string.collect)) { it: DialogInterface, i: Int ->
                    it.cancel()
                    val mainActivity =
                        ATraderApp.mainActivity
                    // Choosing "collect" moves to the e-souk screen only when the generic policy
                    // enables it. Otherwise the dialog just closes.
                    if (GenericPolicyRepository.mGenericPolicy.enableESouq) {
                        SoukItemRepository.baseScriptId = value.symbol!!.id
                        mainActivity.switchToEsouk()
                    }
                }
                .setNegativeButton(ATraderApp.appContext.getString(R.string.keep)) { _, _ -> }
                .show()
        } catch (ex: Exception) {
            ex.printStackTrace()
            UtilsGeneral.firebaseRecordException(ex)
        }


    }

    /**
     * The ticket id and showCloseAlert are reset before the early return, so a missing symbol
     * still clears them. The message uses the closed amount and closed price.
     */
    fun showClosePositionAlert() {
        TradesRepository.closeTicketId = 0
        showCloseAlert = false
        val tmpNewNetDeal = if (TradesRepository.closedPosition.posType == PosType.BUY.value) {
            buyNetDeals.findLast { sameSymbol(it, TradesRepository.closedPosition) } ?: NetDeal()
        } else {
            sellNetDeals.findLast { sameSymbol(it, TradesRepository.closedPosition) } ?: NetDeal()
        }
        val netRequiredAmount = formatAmount(tmpNewNetDeal.amount)

        // The checks below use symbol!!, so a null symbol stops here before any formatting.
        if (TradesRepository.closedPosition.symbol == null) return

        val alertDetails = String.format(
            ATraderApp.appContext.getString(R.string.alert_after_close_position),
            formatAmount(TradesRepository.closedPosition.closeAmount),
            TradesRepository.closedPosition.symbol!!.name,
            formatPrice(TradesRepository.closedPosition.closePrice),
            if (currentUser().currencySign.isNotEmpty())
                "${
                    String.format(
                        Locale.US,
                        "%,12.2f",
                        BigDecimal(FSRepository.mFs.balance + FSRepository.mFs.credit - FSRepository.mFs.usedMargin)
                    )
                }(${currentUser().currencySign})"
            else String.format(
                Locale.US,
                "%,12.2f",
                BigDecimal(FSRepository.mFs.balance + FSRepository.mFs.credit - FSRepository.mFs.usedMargin)
            ),
            netRequiredAmount,
            TradesRepository.closedPosition.symbol!!.name
        )

        AlertDialog.Builder(ATraderApp.currentActivity())
            .setTitle(ATraderApp.appContext.getString(R.string.trade_more))
            .setMessage(alertDetails)
            .setPositiveButton(ATraderApp.appContext.getString(R.string.btn_yes)) { dialogInterface: DialogInterface, _ ->
                dialogInterface.cancel()
                // Opens a new trade screen prefilled from the closed position. The symbol id and
                // name are passed alongside the whole position object.
                val intent = Intent(ATraderApp.currentActivity(), DoTradeActivity::class.java)
                intent.putExtra("ActionType", ActionType.NEW_TRADE.value)
                intent.putExtra("Index", TradesRepository.closedPosition)
                intent.putExtra("SymbolId", TradesRepository.closedPosition.symbol!!.id)
                intent.putExtra("SymbolName", TradesRepository.closedPosition.symbol!!.name)
                ATraderApp.currentActivity()!!.startActivity(intent)
            }
            .setNegativeButton(ATraderApp.appContext.getString(R.string.btn_no)) { _, _ -> }
            .show()

    }

    /**
     * Compares symbol ids only. When a symbol is missing, a default Symbol stands in on that side,
     * so two missing symbols compare by their default ids.
     */
    private fun sameSymbol(nt: NetDeal, position: Trade): Boolean {
        val ntSymbol = nt.symbol ?: Symbol()
        val posSymbol = position.symbol ?: Symbol()
        return ntSymbol.id == posSymbol.id
    }

    /**
     * Ids 0 and 1 skip conversion. The price is the base bid when no price is given or when the
     * user's currency is the base currency, and otherwise the explicit price. A zero price returns
     * the value unchanged. For example, bid 4 and value 100 give 400 when refDirectCalculation is
     * set and 25 when it is not.
     */
    fun convertToUserBaseCurrency(value: Double, baseCurrencyPrice: Double = -1.0): Double {
        if (loggedInUserBaseCurrency.id != 0 && loggedInUserBaseCurrency.id != 1) {
            val price = when {
                baseCurrencyPrice == -1.0 -> {
                    loggedInUserBaseCurrency.bid
                }
                currentUser().userCurrencyId.equals(
                    loggedInUserBaseCurrency.id.toString(),
                    true
                ) -> {
                    loggedInUserBaseCurrency.bid
                }
                else -> {
                    baseCurrencyPrice
                }
            }
            if (price == 0.00) return value
            return if (loggedInUserBaseCurrency.refDirectCalculation)
                value * price
            else
                value / price
        }
        return value
    }

    /**
     * Works on BigDecimal using the given currency's bid. Here refDirectCalculation false
     * multiplies and true divides, to 10 places. For example, bid 4, value 100 and true give
     * 25.0000000000.
     */
    fun convertToSpecificBaseCurrency(value: BigDecimal, currency: Symbol): BigDecimal {
        if (currency.id != 0 && currency.id != 1) {
            val price = BigDecimal(currency.bid)
            if (price.doubleOrZero() == 0.00) return value
            return if (!currency.refDirectCalculation)
                value.multiply(price)
            else
                value.divide(price, 10, RoundingMode.HALF_UP)
        }
        return value
    }

    /**
     * An appcompat dialog that can be dismissed by back or outside touch, with OK placed as the
     * negative button. The title is set after create() and before show().
     */
    fun responseBodyError(message: String, context: Context) {

        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
        builder.setMessage(message).setCancelable(true)
            .setNegativeButton(android.R.string.ok) { dialog, _ ->
                dialog.cancel()
            }

        val alert = builder.create()
        alert.setTitle(R.string.error)
        alert.show()

    }

    /**
     * Dots are stripped from androidBuild before comparing it with VERSION_CODE, so "1.2.3"
     * becomes 123. The blank-URL check short-circuits first, so the build string is parsed only
     * when a URL exists. A non-numeric remainder throws NumberFormatException.
     */
    fun checkIfUpdateAvilable() {
        val apkURl = ServersRepository.getCurrentServer().androidURL
        if (!apkURl.isNullOrBlank() &&
            BuildConfig.VERSION_CODE < ServersRepository.getCurrentServer().androidBuild.replace(
                ".",
                ""
            ).toInt()
        ) {
            showUpdateDialog()
        }
    }

    /**
     * The download button hands the URL to whatever app handles ACTION_VIEW. If starting it
     * throws, for example because no handler exists, the error is recorded and a toast is shown.
     */
    private fun showUpdateDialog() {
        AlertDialog.Builder(ATraderApp.mainActivity)
            .setTitle(ATraderApp.mainActivity.getString(R.string.new_version_available))
            .setMessage(ATraderApp.mainActivity.getString(R.string.a_new_version_of_the_app_is_available_do_you_want_to_download_it))
            .setPositiveButton(ATraderApp.appContext.getString(R.string.download)) { _, _ ->
                try {
                    ATraderApp.mainActivity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                ServersRepository.getCurrentServer().androidURL
                            )
                        )
                    )
                } catch (e: Exception) {
                    UtilsGeneral.firebaseRecordException(e)
                    Toast.makeText(
                        ATraderApp.appContext,
                        ATraderApp.appContext.getString(R.string.error),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
            .setNegativeButton(ATraderApp.appContext.getString(R.string.btn_cancel), null)
            .show()
    }

    /**
     * When install requests are allowed, the receiver is registered before the worker is enqueued,
     * so the completion broadcast is not missed. Otherwise the unknown-sources settings screen for
     * this package opens with REQUEST_INSTALL_PERMISSION, and no download starts.
     */
    fun downloadAPK(apkUrl: String?) {
        if (ATraderApp.mainActivity.packageManager.canRequestPackageInstalls()) {
            val data = workDataOf("APK_URL" to apkUrl)
            val apkDownloadWorkRequest = OneTimeWorkRequestBuilder<ApkDownloadWorker>()
                .setInputData(data)
                .build()
            ATraderApp.appContext.registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
            WorkManager.getInstance(ATraderApp.mainActivity)
                .enqueue(apkDownloadWorkRequest)
        } else {
            // Redirect user to settings
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${ATraderApp.mainActivity.packageName}")
            }
            ATraderApp.mainActivity.startActivityForResult(
                intent,
                ATraderApp.REQUEST_INSTALL_PERMISSION
            )
        }
    }

    /**
     * Acts only on DOWNLOAD_COMPLETE broadcasts whose id equals downloadID. A missing extra reads
     * as -1, and other downloads are ignored.
     */
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent?.action) {
                val doneDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)

                if (downloadID == doneDownloadID) {
                    installAPK()
                }
            }
        }
    }

    /**
     * Resolves the finished file through DownloadManager. A null URI shows a toast and returns
     * before the receiver is unregistered. If install permission has been withdrawn, the settings
     * screen opens from the activity's lifecycleScope instead of the installer.
     */
    fun installAPK() {
        val downloadManager =
            ATraderApp.appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val apkUri = downloadManager.getUriForDownloadedFile(downloadID)

        if (apkUri == null) {
            Toast.makeText(
                ATraderApp.appContext,
                "Download failed or file is corrupted.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(
                apkUri,
                "application/vnd.android.package-archive"
            )
            // The intent is started from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK. The read grant lets the installer open the downloaded file's
            // URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Check permission
        if (!ATraderApp.appContext.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${ATraderApp.appContext.packageName}")
            }
            ATraderApp.mainActivity.lifecycleScope.launch {
                ATraderApp.mainActivity.startActivity(intent)
            }
        } else {
            ATraderApp.appContext.startActivity(installIntent)
        }

        // Unregistering a receiver that is not registered throws, so the exception is swallowed to
        // keep repeat calls harmless.
        try {
            ATraderApp.appContext.unregisterReceiver(onDownloadComplete)
        } catch (e: Exception) {
            // Receiver already unregistered
        }
    }
    //endregion

}
