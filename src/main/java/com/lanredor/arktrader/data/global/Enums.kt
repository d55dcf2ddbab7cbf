/*
 * ActionType and PosType carry Int codes, which Trade.posType and intent extras hold.
 */
package com.lanredor.arktrader.data.global

enum class ActionType(val value: Int) { NEW_TRADE(1) }

enum class PosType(val value: Int) { BUY(1), SELL(2) }

/** How far the positions and their orders have been fetched. */
enum class DealStatus { FETCHED_NOTHING, FETCHED_ONE }
