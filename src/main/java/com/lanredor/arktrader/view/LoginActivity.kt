/*
 * An empty screen class that adds nothing to BaseActivity.
 */
package com.lanredor.arktrader.view

class LoginActivity : BaseActivity()
