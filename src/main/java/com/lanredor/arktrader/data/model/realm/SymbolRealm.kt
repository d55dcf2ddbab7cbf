/*
 * Persists a Symbol's identity and formatting fields; bid and ask are not copied, so stored rows
 * carry no quotes.
 */
package com.lanredor.arktrader.data.model.realm

import com.lanredor.arktrader.data.model.Symbol
import io.realm.kotlin.types.RealmObject

/** The stored form of a Symbol. */
class SymbolRealm() : RealmObject {
    var id = 0
    var name = ""
    var decimalDigits = 0
    var refDirectCalculation = false

    constructor(symbol: Symbol) : this() {
        id = symbol.id
        name = symbol.name
        decimalDigits = symbol.decimalDigits
        refDirectCalculation = symbol.refDirectCalculation
    }
}
