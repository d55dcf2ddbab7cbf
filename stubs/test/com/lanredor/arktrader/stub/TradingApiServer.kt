/*
 * Stand-in for the trading API, which can't be had here: a small HTTP server on this machine's loopback
 * for runs and tests. It keeps the positions it is given and the device tokens it receives and answers
 * from them; where errorStatus is set, every call is answered with that status and {"message": errorMessage}.
 * Files put in `files` are served as they are, at their path.
 */
package com.lanredor.arktrader.stub

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lanredor.arktrader.data.model.Trade
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Binds an OS-chosen loopback port on construction, reported by url; answer checks errorStatus
 * first, then the two fixed routes, then files, else 404. Concurrent collections and volatile
 * fields let tests change state while requests run.
 */
class TradingApiServer : AutoCloseable {
    val positions = CopyOnWriteArrayList<Trade>()
    val deviceTokens = CopyOnWriteArrayList<String>()
    val files = ConcurrentHashMap<String, ByteArray>()
    @Volatile var errorStatus = 0
    @Volatile var errorMessage = ""

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, body) = when {
            errorStatus != 0 -> errorStatus to json(mapOf("message" to errorMessage))
            path == "/GetPositions" -> 200 to json(mapOf("data" to positions))
            path == "/SendDeviceToken" -> {
                val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                deviceTokens.add(request["token"].asString)
                200 to json(mapOf("message" to "Token saved."))
            }
            files.containsKey(path) -> 200 to files.getValue(path)
            else -> 404 to json(mapOf("message" to "Not found: $path"))
        }
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun json(value: Any) = gson.toJson(value).toByteArray()

    override fun close() = server.stop(0)
}
