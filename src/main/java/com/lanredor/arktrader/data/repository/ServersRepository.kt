/*
 * Holds the current server; @JvmField makes it a plain static field with no generated getter,
 * which leaves room for getCurrentServer.
 */
package com.lanredor.arktrader.data.repository

/** A trading server: its API, its Redis feed and the newest app build it offers. */
class Server {
    var serverUrlWithProxy = ""
    var redisHost = ""
    var redisPort = 6379
    var androidURL: String? = null
    var androidBuild = ""
}

object ServersRepository {
    @JvmField
    var currentServer = Server()

    fun getCurrentServer() = currentServer
}
