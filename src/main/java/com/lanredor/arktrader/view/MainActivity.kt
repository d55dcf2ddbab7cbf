/*
 * The launcher screen: it registers itself as ATraderApp.mainActivity, requests the positions, and
 * shows either the net deals or the eSouk text in two TextViews.
 */
package com.lanredor.arktrader.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lanredor.arktrader.ATraderApp
import com.lanredor.arktrader.R
import com.lanredor.arktrader.data.AppManager
import com.lanredor.arktrader.data.global.AppConfig
import com.lanredor.arktrader.data.repository.SoukItemRepository
import com.lanredor.arktrader.data.repository.SymbolsRepository
import com.lanredor.arktrader.data.repository.TradesRepository

class MainActivity : BaseActivity() {

    private lateinit var netDealsView: TextView
    private lateinit var esoukView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the portrait request is in place before the activity's own
        // setup runs.
        AppConfig.setActivityModes(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The !! fails fast if the layout lacks the id.
        netDealsView = findViewById<TextView>(R.id.net_deals)!!
        esoukView = findViewById<TextView>(R.id.esouk)!!
        ATraderApp.mainActivity = this
        // Passes a null callback; results arrive through the broadcasts and the LiveData that
        // GetTrades updates.
        TradesRepository.getPositions(null)
    }

    /** One line a net deal: symbol, side and amount. */
    fun onNetDealsLoaded() {
        val netDeals = AppManager.instance.buyNetDeals + AppManager.instance.sellNetDeals
        // Each line is the name, side and amount text separated by two spaces, with buy deals
        // listed before sell deals.
        netDealsView.text = netDeals.joinToString("\n") { "${it.symbolName}  ${it.positionTypeText}  ${it.amountText}" }
    }

    fun switchToEsouk() {
        netDealsView.visibility = View.GONE
        esoukView.visibility = View.VISIBLE
        // An id that is not in SymbolsRepository shows an empty name.
        esoukView.text = getString(R.string.esouk, SymbolsRepository.getSymbolById(SoukItemRepository.baseScriptId)?.name ?: "")
    }
}
