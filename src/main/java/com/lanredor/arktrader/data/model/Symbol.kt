/*
 * A mutable quote holder; a new Symbol has id 0, no name and zero prices.
 */
package com.lanredor.arktrader.data.model

/** A tradable symbol with its live quote. */
class Symbol {
    var id = 0
    var name = ""
    var decimalDigits = 0
    var bid = 0.0
    var ask = 0.0
    var refDirectCalculation = false
}
