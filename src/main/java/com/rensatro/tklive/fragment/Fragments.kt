/*
 * Home-tab fragments. The web tabs show a WebView that loads the url from their arguments, and
 * each tab gets a newInstance factory through its companion object. While the video tab is
 * reported visible, VideoFragment polls the server status and reposts each reply as a
 * SERVER_STATUS event.
 */
package com.rensatro.tklive.fragment

import android.os.Bundle
import android.view.*
import android.webkit.*
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.rensatro.tklive.EventKeys
import com.rensatro.tklive.api.ApiClient
import com.tclibrary.xlib.eventbus.*
import kotlinx.coroutines.*

open class WebFragment(private val reloadOnResume: Boolean = false) : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        WebView(requireContext()).apply { webViewClient = WebViewClient() }

    override fun onResume() {
        super.onResume()
        val web = view as WebView? ?: return
        // Loads on the first resume, when the WebView has no url yet, and on every resume when
        // reloadOnResume is set, as HomeTaskFragment does.
        if (reloadOnResume || web.url == null) web.loadUrl(requireArguments().getString("url")!!)
    }
}

open class WebTab<T : Fragment>(private val create: () -> T) {
    fun newInstance(url: String, vararg unused: String) = create().apply { arguments = bundleOf("url" to url) }
}

class HomeTaskFragment : WebFragment(true) {
    companion object : WebTab<HomeTaskFragment>(::HomeTaskFragment)
}

class HomeMallFragment : WebFragment() {
    companion object : WebTab<HomeMallFragment>(::HomeMallFragment)
}

class HomeMineFragment : WebFragment() {
    companion object : WebTab<HomeMineFragment>(::HomeMineFragment)
}

class CommunityFragment : Fragment()

class VideoMaterialFragment : Fragment()

class VideoFragment : Fragment(), EventListener {
    private var polling: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.register(this)
    }

    override fun onDestroy() {
        EventBus.unregister(this)
        super.onDestroy()
    }

    override fun onEventResult(event: BusEvent) {
        if (!event.isEvent(EventKeys.VIDEO_TAB_VISIBLE)) return
        // Any running loop is cancelled first, so a value other than 1 stops polling and repeated
        // visible events never start two loops.
        polling?.cancel()
        if (event.getValue(Int::class.java) == 1) polling = lifecycleScope.launch {
            while (true) {
                // A failed call posts nothing; the loop still waits 10 seconds and runs until it
                // is cancelled or the lifecycle scope ends.
                withContext(Dispatchers.IO) { runCatching { ApiClient.service().status("") } }
                    .onSuccess { EventBus.obtain(EventKeys.SERVER_STATUS).setValue(it).post() }
                delay(10_000)
            }
        }
    }
}
