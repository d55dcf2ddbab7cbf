/*
 * Runs one Redis subscription at a time on a daemon thread and relays each message as an app
 * broadcast. resubscribeCredis first ends any earlier subscription, then reads the server and
 * channel once. pubSub marks which subscriber is current, so threads left over from earlier calls
 * neither subscribe nor clear isJedisRunning.
 */
package com.lanredor.arktrader.data

import com.lanredor.arktrader.data.repository.ServersRepository
import com.lanredor.arktrader.utils.NotificationService
import com.lanredor.arktrader.utils.UtilsGeneral
import kotlin.concurrent.thread
import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPubSub

/**
 * The live feed: the logged-in account's channel on the current server's Redis, authenticated with the
 * key the login gave. Each message is posted as the "com.lanredor.arktrader.Credis" notification.
 */
object JedisClient {
    private var pubSub: JedisPubSub? = null

    fun resubscribeCredis() {
        unSubscribe()
        val appManager = AppManager.instance
        val server = ServersRepository.currentServer
        val channel = appManager.loggedInUserId
        val subscriber = object : JedisPubSub() {
            override fun onSubscribe(channel: String, subscribedChannels: Int) {
                appManager.isJedisRunning = true
            }

            override fun onMessage(channel: String, message: String) {
                NotificationService.instance.postNotification("com.lanredor.arktrader.Credis", message)
            }
        }
        pubSub = subscriber
        // A daemon thread, which does not keep the JVM from exiting; subscribe blocks it until the
        // subscription ends.
        thread(isDaemon = true) {
            try {
                Jedis(server.redisHost, server.redisPort).use { jedis ->
                    if (appManager.redisKey.isNotEmpty()) jedis.auth(appManager.redisKey)
                    // Skipped when unSubscribe or a newer call replaced pubSub before the
                    // connection was made.
                    if (pubSub == subscriber) jedis.subscribe(subscriber, channel)
                }
            } catch (e: Exception) {
                UtilsGeneral.firebaseRecordException(e)
            } finally {
                if (pubSub == subscriber) appManager.isJedisRunning = false
            }
        }
    }

    fun unSubscribe() {
        // unsubscribe makes the blocking subscribe return, and use then closes that connection.
        pubSub?.let { if (it.isSubscribed) it.unsubscribe() }
        pubSub = null
        AppManager.instance.isJedisRunning = false
    }
}
