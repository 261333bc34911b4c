/*
 * Turns every broadcast it receives, whatever the intent holds, into a status report for the one
 * package it was built with.
 */
package io.github.bratevel.adalkeyisolator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Registered by MainHook for ACTION_PING; each ping re-reports the status of its package.
class PingReceiver(
    private val module: MainHook,
    private val packageName: String,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        module.reportStatusAsync(packageName)
    }
}
