/*
 * Shared in-memory list of saved logins, plus the name of the logged-in user.
 */
package com.lanredor.arktrader.data.repository

/** A saved login: the account's name, its server and its user id. */
class AccountDetails(val name: String, val server: String, val userID: String)

object UnPwRepository {
    var accountDetailsList = ArrayList<AccountDetails>()
    var loggedInUserName = ""
}
