// Plain stand-in for the ad SDK's interstitial (ad service, not rebuilt).
package com.wxbocai.ads.core.helper

import android.app.*
import android.view.View
import com.wxbocai.ads.core.listener.InterListener

class AdHelperInter(private val activity: Activity, alias: String, private val listener: InterListener) {
    private val provider = "stand-in"

    /**
     * This stub's load never makes a request or fails; it reports start and loaded at once,
     * whereas a real ad network fetches an ad.
     */
    fun load() {
        listener.onAdStartRequest(provider)
        listener.onAdLoaded(provider)
    }

    fun show() {
        AlertDialog.Builder(activity).setMessage("广告").setNegativeButton("关闭", null)
            .setOnDismissListener { listener.onAdClose(provider) }.show()
            .findViewById<View>(android.R.id.message).setOnClickListener { listener.onAdClicked(provider) }
        listener.onAdExpose(provider)
    }
}
