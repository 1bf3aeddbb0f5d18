package com.rensatro.tklive.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.rensatro.tklive.EventKeys
import com.rensatro.tklive.api.ApiClient
import com.tclibrary.xlib.eventbus.*
import kotlinx.coroutines.*

/** Loads its "url" argument when first resumed, or at every onResume with reloadOnResume. */
open class WebFragment(private val reloadOnResume: Boolean = false) : Fragment() {
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        WebView(requireContext()).also { webView = it }.apply { webViewClient = WebViewClient() }

    override fun onResume() {
        super.onResume()
        val web = webView ?: return
        if (reloadOnResume || web.url == null) web.loadUrl(requireArguments().getString("url")!!)
    }
}

private fun <T : Fragment> T.withUrl(url: String) = apply { arguments = bundleOf("url" to url) }

class HomeTaskFragment : WebFragment(true) {
    companion object {
        fun newInstance(url: String, vararg extras: String) = HomeTaskFragment().withUrl(url)
    }
}

class HomeMallFragment : WebFragment() {
    companion object {
        fun newInstance(url: String, vararg extras: String) = HomeMallFragment().withUrl(url)
    }
}

class HomeMineFragment : WebFragment() {
    companion object {
        fun newInstance(url: String, vararg extras: String) = HomeMineFragment().withUrl(url)
    }
}

class CommunityFragment : Fragment()

class VideoMaterialFragment : Fragment()

/** While the video tab is visible, polls the server status and posts each reply as SERVER_STATUS. */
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
        polling?.cancel()
        if (event.getValue(Int::class.java) == 1) polling = lifecycleScope.launch {
            while (true) {
                withContext(Dispatchers.IO) { runCatching { ApiClient.service().status("") } }
                    .onSuccess { EventBus.obtain(EventKeys.SERVER_STATUS).setValue(it).post() }
                delay(10_000)
            }
        }
    }
}
