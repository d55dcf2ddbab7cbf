/*
 * Pins the app's date, amount, price, money and settings formatting, and the helpers in
 * UtilsGeneral. Each assertion depends on state set just before it: the GMT offsets for dates,
 * validLotsLocation and the account's currency sign for money, loggedInUserBaseCurrency for
 * conversion, and prefs for update frequency. Shared objects that a test changes,
 * UserRepository.accounts and AppConfig.enumAppEnvironment, are put back before it ends.
 */
package com.lanredor.arktrader

import android.widget.EditText
import com.lanredor.arktrader.data.global.AppConfig
import com.lanredor.arktrader.data.model.DataModel
import com.lanredor.arktrader.data.model.User
import com.lanredor.arktrader.data.repository.UserRepository
import com.lanredor.arktrader.utils.EnumAppEnvironment
import com.lanredor.arktrader.utils.UtilsGeneral
import com.lanredor.arktrader.utils.UtilsGeneral.Companion.doubleOrZero
import java.math.BigDecimal
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test

class FormattingTest : AppTest() {

    @Test
    fun datesMoneyAmountsAndPricesAreFormatted() {
        app.gmtOffSet = 3.5
        app.serverGmtOffset = 1.0
        // Noon UTC on the epoch day. 14:30 is noon shifted by +2.5 hours, which is gmtOffSet 3.5
        // less serverGmtOffset 1.0; the 09:30 result shifts the same 2.5 hours the other way, and
        // format 3 keeps only the date.
        val noon = Date(12 * 3_600_000L)
        assertEquals("1970-01-01 14:30:00", app.formatSystemDateTime(noon, 1, 0, true))
        assertEquals("09:30:00.000", app.formatSystemDateTime(noon, 2, 2, false))
        assertEquals("1970-01-01", app.formatSystemDateTime(noon, 3, 1, false))

        // validLotsLocation sets the decimals of amounts, so 3 gives 1.500, while the prices and
        // money below stay at two places.
        app.validLotsLocation = 3
        assertEquals("1.500", app.formatAmount(1.5))
        assertEquals("2.000", app.formatAmount(BigDecimal(2)))
        assertEquals("1.23", app.formatPrice(1.2345, symbol(1, "EURUSD", 0.0, 0.0)))
        assertEquals("1.00", app.formatPrice(1.0))
        assertEquals("2.50", app.formatMoneyNoConvert(2.5))
        // -0.001 rounds to zero and is shown without a minus sign.
        assertEquals("0.00", app.formatSummaryValue(-0.001))
        // Summary money is padded: "1,234.50" with four leading spaces is twelve characters, while
        // history money below gets one leading space and the account's sign.
        assertEquals("    1,234.50", app.formatSummaryMoney(1234.5))
        // 1.001 becomes 1.01, so net deal money rounds up at the second place rather than to the
        // nearest value.
        assertEquals("1.01", app.formatNetDealMoney(BigDecimal("1.001")))
        // The sign is read from UserRepository.accounts, which is cleared afterwards so other
        // tests start without this account.
        UserRepository.accounts = arrayListOf(User().apply { currencySign = "$" })
        assertEquals("2.00($)", app.formatMoneyWithSign(2.0))
        assertEquals(" 1,234.50($)", app.formatHistoryMoney(BigDecimal("1234.5")))
        UserRepository.accounts.clear()
    }

    @Test
    fun moneyIsConvertedToTheUsersBaseCurrency() {
        // With no base currency set, the amount is returned unchanged.
        assertEquals(10.0, app.convertToUserBaseCurrency(10.0), 0.0)
        // USDJOD with bid 0.5: 10 / 0.5 gives 20, and an explicit rate of 4.0 replaces the bid,
        // giving 10 / 4 = 2.5. formatMoney applies the same conversion, hence "20.00".
        app.loggedInUserBaseCurrency = symbol(5, "USDJOD", 0.5, 0.6)
        assertEquals(20.0, app.convertToUserBaseCurrency(10.0), 1e-9)
        assertEquals(2.5, app.convertToUserBaseCurrency(10.0, 4.0), 1e-9)
        assertEquals("20.00", app.formatMoney(10.0))
        // refDirectCalculation turns the division into a multiplication: 10 * 0.5 = 5.
        app.loggedInUserBaseCurrency.refDirectCalculation = true
        assertEquals(5.0, app.convertToUserBaseCurrency(10.0), 1e-9)

        // convertToSpecificBaseCurrency runs the other way round: it multiplies by the bid (5)
        // without the flag and divides by it (20) with the flag. A zero bid returns the amount
        // unchanged.
        val currency = symbol(5, "USDJOD", 0.5, 0.6)
        assertEquals(5.0, app.convertToSpecificBaseCurrency(BigDecimal(10), currency).toDouble(), 1e-9)
        currency.refDirectCalculation = true
        assertEquals(20.0, app.convertToSpecificBaseCurrency(BigDecimal(10), currency).toDouble(), 1e-9)
        currency.bid = 0.0
        assertEquals(BigDecimal(10), app.convertToSpecificBaseCurrency(BigDecimal(10), currency))
    }

    @Test
    fun settingsComeFromTheServerDefaultUnlessChosen() {
        // With empty prefs the id is 2 and the interval 500. A server default of 5 gives 1000, a
        // chosen id of 1 overrides that with 250, and an explicit updateFrequency of 300 wins over
        // both.
        assertEquals(2, app.getUpdateFrequencyId())
        assertEquals(500, app.updateFrequency)
        ATraderApp.prefs.push("selectedServerDefaultFrequency", 5)
        assertEquals(1000, app.updateFrequency)
        ATraderApp.prefs.push("updateFrequencyId", 1)
        assertEquals(250, app.updateFrequency)
        ATraderApp.prefs.push("updateFrequency", 300)
        assertEquals(300, app.updateFrequency)
        assertEquals("en", app.currentLanguage())
    }

    @Test
    fun tradeMessagesAreJoined() {
        // Only answers with non-empty messages are joined, each followed by a newline; the empty
        // CloseMarketForm, the plain string and null are dropped.
        val answers = listOf(DataModel.MarketForm("Order filled"), DataModel.CloseMarketForm(""), "other", null,
            DataModel.UpdateCashRequestForm("Request updated"))
        assertEquals("Order filled\nRequest updated\n", app.parseResponse(answers))
    }

    @Test
    fun utilities() {
        // Commas are stripped before parsing, so ",.5" reads as 0.5, and unparseable text gives 0
        // instead of throwing.
        assertEquals(1234.5, "1,234.5".doubleOrZero(), 0.0)
        assertEquals(0.5, ",.5".doubleOrZero(), 0.0)
        assertEquals(0.0, "abc".doubleOrZero(), 0.0)
        assertEquals(2.5, BigDecimal("2.50").doubleOrZero(), 0.0)
        assertEquals(0.0, (null as BigDecimal?).doubleOrZero(), 0.0)
        assertEquals(3.25, android.icu.math.BigDecimal("3.25").doubleOrZero(), 0.0)
        assertEquals(7.0, 7.doubleOrZero(), 0.0)
        assertEquals(1.5, EditText(context).apply { setText("1.5") }.doubleOrZero(), 0.0)
        // Three places are kept, but 2.71899 gives 2.718 and -1.2341 gives -1.235, so values are
        // floored rather than rounded to nearest.
        assertEquals(2.718, UtilsGeneral.roundOffDecimal(2.71899)!!, 0.0)
        assertEquals(-1.235, UtilsGeneral.roundOffDecimal(-1.2341)!!, 0.0)
        // "#" is replaced by five spaces.
        assertEquals("a     b", UtilsGeneral.replaceString("a#b"))
        assertEquals("Version 7.0.2068", UtilsGeneral.beautifiedAppVersionInfo)
        // Staging appends " - QA" to the version text; the environment is set back to PRODUCTION
        // because AppConfig is shared by all tests.
        AppConfig.enumAppEnvironment = EnumAppEnvironment.STAGING
        assertEquals("Version 7.0.2068 - QA", UtilsGeneral.beautifiedAppVersionInfo)
        AppConfig.enumAppEnvironment = EnumAppEnvironment.PRODUCTION
        assertEquals("2068", UtilsGeneral.appBuildString)
        assertEquals("", UtilsGeneral.apiBaseUrl)
        // These calls have no assertions; they only have to run without throwing under
        // Robolectric.
        UtilsGeneral.log("logged")
        UtilsGeneral.firebaseLog("crash log")
        UtilsGeneral.addFirebaseUserId("1001")
        UtilsGeneral.firebaseRecordException(IllegalStateException("recorded"))
    }
}
