/*
 * Stand-in for Realm Kotlin (io.realm.kotlin), whose served JVM native library loads on Linux x86-64
 * alone. An in-memory store with only the members the app calls: open a Realm over a schema, query a
 * table with TRUEPREDICATE, and replace rows in a blocking write. Nothing is written to disk.
 */
package io.realm.kotlin

import io.realm.kotlin.types.RealmObject
import kotlin.reflect.KClass

class RealmConfiguration private constructor(val schema: Set<KClass<out RealmObject>>) {
    companion object {
        fun create(schema: Set<KClass<out RealmObject>>) = RealmConfiguration(schema)
    }
}

class RealmResults<T> internal constructor(rows: List<T>) : List<T> by rows

class RealmQuery<T> internal constructor(private val rows: List<T>) {
    fun find() = RealmResults(rows)
}

open class TypedRealm internal constructor(internal val tables: Map<KClass<*>, MutableList<RealmObject>>) {

    internal fun table(clazz: KClass<*>) =
        tables[clazz] ?: throw IllegalArgumentException("${clazz.simpleName} is not in the schema")

    /** Only TRUEPREDICATE, every row, is supported. */
    fun <T : RealmObject> query(clazz: KClass<T>, query: String): RealmQuery<T> {
        require(query == "TRUEPREDICATE") { "Unsupported query: $query" }
        synchronized(tables) { return RealmQuery(table(clazz).map { clazz.java.cast(it) }) }
    }

    inline fun <reified T : RealmObject> query(query: String = "TRUEPREDICATE") = query(T::class, query)
}

class MutableRealm internal constructor(tables: Map<KClass<*>, MutableList<RealmObject>>) : TypedRealm(tables) {

    fun delete(results: RealmResults<*>) {
        tables.values.forEach { rows -> rows.removeAll { row -> results.any { it === row } } }
    }

    /**
     * Keeps and returns the very instance passed in, unlike Realm Kotlin, which stores a copy and
     * returns a new managed object.
     */
    fun <T : RealmObject> copyToRealm(instance: T): T {
        table(instance::class).add(instance)
        return instance
    }
}

class Realm private constructor(configuration: RealmConfiguration) :
    TypedRealm(configuration.schema.associateWith { mutableListOf() }) {

    companion object {
        fun open(configuration: RealmConfiguration) = Realm(configuration)
    }

    /** Writes run one at a time; readers see the rows as they were before or after a write. */
    fun <R> writeBlocking(block: MutableRealm.() -> R): R = synchronized(tables) { MutableRealm(tables).block() }
}
