/*
 * Covers login state and account selection. setLoginData copies the token, offsets, amount scale
 * and Redis key out of a LoginResponse. setSelectedUserId picks the current account from prefs or,
 * for a manager, from the saved login. Choosing an account starts a Redis subscription that a
 * session-expiry error stops. The two users differ in id and isPhysical, so the choice shows in
 * both currentUser and the isPhysical pref.
 */
package com.lanredor.arktrader

import com.github.fppt.jedismock.RedisServer
import com.google.gson.Gson
import com.lanredor.arktrader.data.api.RetrofitClient
import com.lanredor.arktrader.data.model.User
import com.lanredor.arktrader.data.model.response.LoginResponse
import com.lanredor.arktrader.data.repository.AccountDetails
import com.lanredor.arktrader.data.repository.ServersRepository
import com.lanredor.arktrader.data.repository.UnPwRepository
import com.lanredor.arktrader.data.repository.UserRepository
import com.lanredor.arktrader.view.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import redis.clients.jedis.Jedis

class SessionTest : AppTest() {
    private val first = User().apply { id = "a"; isPhysical = true }
    private val second = User().apply { id = "b" }

    @Test
    fun loginDataIsStoredAndTheSavedAccountChosen() {
        // Offsets arrive as strings, and ".5" with no leading zero parses to 0.5; amountScaleValue
        // becomes validLotsLocation.
        val json = """{"data":{"token":"t-1","userTypeId":"1","gmtOffset":"3","serverGmtOffset":".5","amountScaleValue":3,"redisKey":"k-1"}}"""
        app.setLoginData(Gson().fromJson(json, LoginResponse::class.java))
        // The token goes to RetrofitClient and is also saved under the TOKEN pref.
        assertEquals("t-1", RetrofitClient.token)
        assertEquals("t-1", ATraderApp.prefs.pull("TOKEN", ""))
        assertEquals(3.0, app.gmtOffSet, 0.0)
        assertEquals(0.5, app.serverGmtOffset, 0.0)
        assertEquals(3, app.validLotsLocation)
        assertEquals("k-1", app.redisKey)

        UserRepository.accounts = arrayListOf(first, second)
        ATraderApp.prefs.push("SELECTED_ACCOUNT_ID", "b")
        // The saved SELECTED_ACCOUNT_ID picks the matching account and stores its isPhysical flag
        // in prefs, which is false for second.
        app.setSelectedUserId(UserRepository.accounts)
        assertSame(second, app.currentUser())
        assertFalse(ATraderApp.prefs.pull("isPhysical", true))

        // An id that matches no account falls back to the first one.
        ATraderApp.prefs.push("SELECTED_ACCOUNT_ID", "gone")
        app.setSelectedUserId(UserRepository.accounts)
        assertSame(first, app.currentUser())
        assertTrue(ATraderApp.prefs.pull("isPhysical", false))
    }

    @Test
    fun aManagerGetsTheAccountOfTheSavedLogin() {
        // userTypeId 2 ignores SELECTED_ACCOUNT_ID. "demo @ Live" matches the saved details for
        // demo on Live, giving id "b", while an unknown name falls back to the first account, "a".
        app.userTypeId = 2
        UserRepository.accounts = arrayListOf(first, second)
        UnPwRepository.accountDetailsList = arrayListOf(AccountDetails("demo", "Live", "b"))
        UnPwRepository.loggedInUserName = "demo @ Live"
        app.setSelectedUserId(UserRepository.accounts)
        assertEquals("b", app.loggedInUserId)
        UnPwRepository.loggedInUserName = "someone @ Live"
        app.setSelectedUserId(UserRepository.accounts)
        assertEquals("a", app.loggedInUserId)
    }

    @Test
    fun theLiveFeedFollowsTheChosenAccountUntilTheSessionExpires() {
        // Points the current server at an in-process jedis-mock Redis before the activity starts.
        val redis = RedisServer.newRedisServer().start()
        ServersRepository.currentServer.redisHost = redis.host
        ServersRepository.currentServer.redisPort = redis.bindPort
        val main = startMainActivity()
        UserRepository.accounts = arrayListOf(second)
        app.setSelectedUserId(UserRepository.accounts)
        // Selecting an account starts the subscriber, and the test waits until isJedisRunning
        // reports it.
        idleUntil { app.isJedisRunning }
        // Channel "b" is the selected account's id; the message reaches the app as a Credis
        // broadcast with the text in its payload extra.
        Jedis(redis.host, redis.bindPort).use { it.publish("b", "EURUSD 1.1 1.2") }
        idleUntil { broadcasts("com.lanredor.arktrader.Credis").isNotEmpty() }
        assertEquals("EURUSD 1.1 1.2", broadcasts("com.lanredor.arktrader.Credis")[0].getStringExtra("payload"))

        // The expiry message stops the subscriber, marks the user logged out, finishes the main
        // activity and starts LoginActivity.
        app.showError("""{"message":"Your session has been expired."}""")
        assertFalse(app.isJedisRunning)
        assertTrue(UserRepository.loggedOut)
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Redis PUBLISH returns the number of receiving clients, so 0 means the app has
        // unsubscribed; only then is the server stopped.
        idleUntil { Jedis(redis.host, redis.bindPort).use { it.publish("b", "late") } == 0L }
        redis.stop()
    }
}
