/* Stand-in for Realm Kotlin's RealmObject (see io/realm/kotlin/Realm.kt): a marker for stored classes. */
package io.realm.kotlin.types

/**
 * Empty marker interface with no members or supertypes.
 */
interface RealmObject
