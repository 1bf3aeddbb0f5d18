// Plain stand-in for the ad SDK's interstitial (an ad service, not rebuilt): load() always loads;
// show() shows a plain dialog that reports expose, click and close.
package com.wxbocai.ads.core.helper

import android.app.Activity
import android.app.AlertDialog
import com.wxbocai.ads.core.listener.InterListener

class AdHelperInter(private val activity: Activity, private val alias: String, private val listener: InterListener) {
    fun load() {
        listener.onAdStartRequest(PROVIDER)
        listener.onAdLoaded(PROVIDER)
    }

    fun show() {
        AlertDialog.Builder(activity).setMessage("广告（$alias）").setNegativeButton("关闭", null)
            .setOnDismissListener { listener.onAdClose(PROVIDER) }.show()
            .findViewById<android.view.View>(android.R.id.message).setOnClickListener { listener.onAdClicked(PROVIDER) }
        listener.onAdExpose(PROVIDER)
    }

    private companion object {
        const val PROVIDER = "stand-in"
    }
}
