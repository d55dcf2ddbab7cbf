/*
 * Holds one shared GenericPolicy; enableESouq stays false until something sets it.
 */
package com.lanredor.arktrader.data.repository

class GenericPolicy {
    var enableESouq = false
}

object GenericPolicyRepository {
    var mGenericPolicy = GenericPolicy()
}
