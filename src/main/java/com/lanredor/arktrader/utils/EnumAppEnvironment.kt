/*
 * The app environments; AppConfig starts at PRODUCTION, and the setting can be changed.
 */
package com.lanredor.arktrader.utils

enum class EnumAppEnvironment { SANDBOX, STAGING, PRODUCTION }
