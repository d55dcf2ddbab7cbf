/*
 * Shared list of the user's accounts, plus a logged-out flag.
 */
package com.lanredor.arktrader.data.repository

import com.lanredor.arktrader.data.model.User

object UserRepository {
    var accounts = ArrayList<User>()
    var loggedOut = false
}
