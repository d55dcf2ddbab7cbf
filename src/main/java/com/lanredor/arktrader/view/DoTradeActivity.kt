/*
 * An empty screen; AlertsTest checks that the trade-more answer starts it.
 */
package com.lanredor.arktrader.view

class DoTradeActivity : BaseActivity()
