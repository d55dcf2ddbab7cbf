/*
 * Base class for the Robolectric tests. Before each test it drops any Redis subscription, points
 * the current server at a new TradingApiServer and seeds two quoted symbols. It also empties the
 * trade and net-deal state, fixes offsets, lot location, user type and time zone, and records the
 * app's GetFS, GetOpenPositions and Credis broadcasts. After each test it closes the server.
 */
package com.lanredor.arktrader

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.lanredor.arktrader.data.AppManager
import com.lanredor.arktrader.data.JedisClient
import com.lanredor.arktrader.data.api.RequestCallBack
import com.lanredor.arktrader.data.global.DealStatus
import com.lanredor.arktrader.data.global.PosType
import com.lanredor.arktrader.data.model.Symbol
import com.lanredor.arktrader.data.model.Trade
import com.lanredor.arktrader.data.repository.FS
import com.lanredor.arktrader.data.repository.FSRepository
import com.lanredor.arktrader.data.repository.Server
import com.lanredor.arktrader.data.repository.ServersRepository
import com.lanredor.arktrader.data.repository.SymbolsRepository
import com.lanredor.arktrader.data.repository.TradesRepository
import com.lanredor.arktrader.stub.TradingApiServer
import com.lanredor.arktrader.view.MainActivity
import java.util.TimeZone
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Points the app at a fresh trading-API stand-in and clears the state its singletons keep between tests. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = TradingApiServer()
    val app: AppManager = AppManager.instance
    val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetState() {
        // Ends any subscription left by an earlier test before the server changes.
        JedisClient.unSubscribe()
        ServersRepository.currentServer = Server().apply { serverUrlWithProxy = server.url }
        // EURUSD is id 1 at 1.1/1.2 and GOLD is id 2 at 2000/2001, both with two decimal digits;
        // the tests refer to the symbols by these ids.
        SymbolsRepository.mSymbols = arrayListOf(symbol(1, "EURUSD", 1.1, 1.2), symbol(2, "GOLD", 2000.0, 2001.0))
        TradesRepository.mPositions.clear()
        TradesRepository.mEntryOrders.clear()
        TradesRepository.mSltpOrders.clear()
        TradesRepository.dealStatus = DealStatus.FETCHED_NOTHING
        FSRepository.mFs = FS()
        app.buyNetDeals.clear()
        app.sellNetDeals.clear()
        app.loggedInUserBaseCurrency = Symbol()
        app.gmtOffSet = 0.0
        app.serverGmtOffset = 0.0
        app.validLotsLocation = 2
        app.userTypeId = 1
        // Sets the JVM default time zone so results do not depend on the machine running the
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val notifications = IntentFilter().apply { listOf("GetFS", "GetOpenPositions", "Credis").forEach { addAction("com.lanredor.arktrader.$it") } }
        // The receiver is not exported, which the package-limited broadcasts from
        // NotificationService still reach.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent
            }
        }, notifications, Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun stopServer() = server.close()

    /** Runs the main looper until the condition holds, as the app's background work posts back to it. */
    fun idleUntil(condition: () -> Boolean) {
        // Waits ten seconds at most; check then throws IllegalStateException with "timed out".
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs everything posted to the main looper, such as Retrofit callbacks, then sleeps
            // so network threads can make progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Filled on the main thread by the receiver that resetState registers, in arrival order.
     */
    private val received = ArrayList<Intent>()

    /** The app's notifications, as a receiver on the main thread gets them. */
    fun broadcasts(action: String): List<Intent> = received.filter { it.action == action }

    /** Starts the launcher activity, which loads the positions, and waits for its net deals. */
    fun startMainActivity(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Returns only after two GetFS broadcasts; GetTrades posts one after each positions
        // response.
        idleUntil { broadcasts("com.lanredor.arktrader.GetFS").size >= 2 }
        return activity
    }

    fun symbol(id: Int, name: String, bid: Double, ask: Double) = Symbol().apply {
        this.id = id
        this.name = name
        this.bid = bid
        this.ask = ask
        decimalDigits = 2
    }

    /**
     * Sets only the ticket, side, symbol id, amount and open price; Trade.symbol looks up the name
     * and quotes by id.
     */
    fun trade(ticket: Long, type: PosType, symbolId: Int, amount: Double, price: Double) = Trade().apply {
        ticketID = ticket
        posType = type.value
        script = Symbol().apply { id = symbolId }
        posAmount = amount
        posPrice = price
    }

    /**
     * Records which callback method ran, and the failure cause, for tests to assert on.
     */
    class Callback : RequestCallBack {
        var succeeded = false
        var failure: Throwable? = null
        override fun onSuccess() { succeeded = true }
        override fun onFailure(t: Throwable) { failure = t }
    }
}
