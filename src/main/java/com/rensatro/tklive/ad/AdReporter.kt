package com.rensatro.tklive.ad

import com.rensatro.tklive.api.ApiClient
import com.rensatro.tklive.model.AdConfig
import kotlinx.coroutines.*

object AdReporter {
    /** Loaded from the server by CommonBootstrap; until then no ad may load. */
    @Volatile
    var config = AdConfig()
    private var lastLoadTime = 0L

    fun getLastLoadTime() = lastLoadTime

    fun setLastLoadTime(time: Long) {
        lastLoadTime = time
    }

    fun canLoad() = config.enabled

    fun getLimit(slotId: String) = config.limits[slotId] ?: 0

    /** Sends an ad event (type "1" exposure, "2" click) to the server off the main thread, then calls done. */
    fun report(provider: String, slot: String, type: String, done: () -> Unit) = CoroutineScope(Dispatchers.IO).launch {
        runCatching { ApiClient.service().adReport(provider, slot, type) }
        done()
    }
}
