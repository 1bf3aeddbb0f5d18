/*
 * Sets up preferences, network monitoring and the HTTP client once when the process starts, and
 * names the event-bus keys used by the fragments and tests.
 */
package com.rensatro.tklive

import android.app.Application
import com.glysyx.live.R
import com.rensatro.tklive.network.NetworkMonitorManager
import com.rensatro.tklive.util.*
import com.tclibrary.xlib.http.HttpManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        NetworkMonitorManager.getInstance().init(this)
        HttpManager.init(getString(R.string.api_base_url), UserSession.values)
    }
}

object EventKeys {
    const val VIDEO_TAB_VISIBLE = "video_tab_visible"
    const val SERVER_STATUS = "server_status"
}
