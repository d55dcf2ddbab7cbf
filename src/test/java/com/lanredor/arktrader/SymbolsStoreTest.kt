/*
 * Checks that setSymbolsToDb replaces the stored SymbolRealm rows rather than adding to them:
 * after the app's symbols and then one OIL symbol, only OIL remains, and an empty list leaves the
 * table empty.
 */
package com.lanredor.arktrader

import com.lanredor.arktrader.data.model.realm.SymbolRealm
import com.lanredor.arktrader.data.repository.SymbolsRepository
import org.junit.Assert.assertEquals
import org.junit.Test

class SymbolsStoreTest : AppTest() {

    @Test
    fun storedSymbolsAreReplaced() {
        SymbolsRepository.setSymbolsToDb(SymbolsRepository.mSymbols)
        SymbolsRepository.setSymbolsToDb(listOf(symbol(3, "OIL", 70.0, 70.1)))
        val stored = SymbolsRepository.realm.query<SymbolRealm>().find()
        assertEquals(listOf(3 to "OIL"), stored.map { it.id to it.name })
        SymbolsRepository.setSymbolsToDb(emptyList())
        assertEquals(0, SymbolsRepository.realm.query<SymbolRealm>().find().size)
    }
}
