/*
 * A plain holder of one account's identifiers, name and currency, all empty by default.
 */
package com.lanredor.arktrader.data.model

/** One trading account of the logged-in user. */
class User {
    var id = ""
    var accountId = ""
    var userName = ""
    var isPhysical = false
    var currencySign = ""
    var userCurrencyId = ""
}
