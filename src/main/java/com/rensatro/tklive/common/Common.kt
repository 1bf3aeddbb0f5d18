package com.rensatro.tklive.common

import android.app.Activity
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import com.rensatro.tklive.ad.AdReporter
import com.rensatro.tklive.api.ApiClient
import kotlinx.coroutines.*

class CommonBootstrap {
    /** Loads the ad config from the server into AdReporter. */
    fun start() = CoroutineScope(Dispatchers.IO).launch { runCatching { AdReporter.config = ApiClient.service().adConfig() } }
}

/** A banner at the given gravity over the activity's content, removed after ms. */
class Alert {
    fun show(activity: Activity, gravity: Int, text: String, ms: Long) {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        val banner = TextView(activity)
        banner.text = text
        banner.setTextColor(Color.WHITE)
        banner.setBackgroundColor(Color.DKGRAY)
        banner.setPadding(48, 36, 48, 36)
        content.addView(banner, FrameLayout.LayoutParams(-1, -2, gravity))
        banner.postDelayed({ content.removeView(banner) }, ms)
    }
}
