/*
 * Keeps the live symbol list in memory and the stored form of the symbols in Realm. getSymbolById
 * scans mSymbols for the first matching id. The Realm opens on first use, and setSymbolsToDb
 * blocks its caller until the replacement commits.
 */
package com.lanredor.arktrader.data.repository

import com.lanredor.arktrader.data.model.Symbol
import com.lanredor.arktrader.data.model.realm.SymbolRealm
import io.realm.kotlin.Realm
import io.realm.kotlin.RealmConfiguration

object SymbolsRepository {
    var mSymbols = ArrayList<Symbol>()

    val realm: Realm by lazy { Realm.open(RealmConfiguration.create(schema = setOf(SymbolRealm::class))) }

    fun getSymbolById(id: Int): Symbol? = mSymbols.find { it.id == id }

    fun setSymbolsToDb(symbols: List<Symbol>) {
        realm.writeBlocking(ReplaceSymbolsWriteBlock(ArrayList(symbols.map { SymbolRealm(it) })))
    }
}
