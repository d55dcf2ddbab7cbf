/*
 * Callback for asynchronous requests: onSuccess carries no data, and onFailure receives the cause.
 */
package com.lanredor.arktrader.data.api

interface RequestCallBack {
    fun onSuccess()
    fun onFailure(t: Throwable)
}
