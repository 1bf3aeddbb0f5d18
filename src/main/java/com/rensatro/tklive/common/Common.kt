/*
 * Fetches the ad configuration into AdReporter in the background, and shows a short-lived yellow
 * text banner across an activity's content.
 */
package com.rensatro.tklive.common

import android.app.Activity
import android.graphics.Color
import android.widget.*
import com.rensatro.tklive.ad.AdReporter
import com.rensatro.tklive.api.ApiClient
import kotlinx.coroutines.*

class CommonBootstrap {
    // A failure is swallowed and leaves AdReporter.config as it was, disabled unless an earlier
    // fetch succeeded.
    fun start() = CoroutineScope(Dispatchers.IO).launch { runCatching { AdReporter.config = ApiClient.service().adConfig() } }
}

class Alert {
    fun show(activity: Activity, gravity: Int, text: String, ms: Long) {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        val banner = TextView(activity).apply { this.text = text; setBackgroundColor(Color.YELLOW) }
        content.addView(banner, FrameLayout.LayoutParams(-1, -2, gravity))
        banner.postDelayed({ content.removeView(banner) }, ms)
    }
}
