/*
 * Keeps the ad configuration, set by CommonBootstrap, and the last ad load time, and reports ad
 * events in the background.
 */
package com.rensatro.tklive.ad

import com.rensatro.tklive.api.ApiClient
import com.rensatro.tklive.model.AdConfig
import kotlinx.coroutines.*

object AdReporter {
    var config = AdConfig()
    private var lastLoadTime = 0L

    fun getLastLoadTime() = lastLoadTime

    fun setLastLoadTime(time: Long) {
        lastLoadTime = time
    }

    fun canLoad() = config.enabled

    // Slots missing from the limits map get 0.
    fun getLimit(slotId: String) = config.limits[slotId] ?: 0

    // done runs even when the report call fails.
    fun report(provider: String, slot: String, type: String, done: () -> Unit) = CoroutineScope(Dispatchers.IO).launch {
        runCatching { ApiClient.service().adReport(provider, slot, type) }
        done()
    }
}
