/*
 * Realm's writeBlocking runs this block inside one write transaction, so the delete and the
 * inserts commit together, or not at all if the block throws.
 */
package com.lanredor.arktrader.data.repository

import android.util.Log
import com.lanredor.arktrader.data.model.realm.SymbolRealm
import io.realm.kotlin.MutableRealm

/**
 * Replaces the whole SymbolRealm table with rlmSymbols. An empty list leaves the table empty.
 */
internal class ReplaceSymbolsWriteBlock(private val rlmSymbols: ArrayList<SymbolRealm>) : (MutableRealm) -> Int {
    /**
     * TRUEPREDICATE matches every object, so the query finds every stored SymbolRealm.
     */
    override fun invoke(mutableRealm: MutableRealm): Int {
        // Get the Query object for the RealmResults
        val itemsToDelete =
            mutableRealm.query<SymbolRealm>("TRUEPREDICATE")
                .find()


        // Delete objects by query
        mutableRealm.delete(itemsToDelete)
        // Inserting only after the delete keeps old and new rows from mixing.
        for (symbolRealm in rlmSymbols) {
            // SymbolRealm declares no primary key, so duplicate ids in rlmSymbols become separate
            // rows.
            mutableRealm.copyToRealm(symbolRealm) // copies objects into the Realm instance
        }
        return Log.e("TAG", "Symbol saved")
    }
}
