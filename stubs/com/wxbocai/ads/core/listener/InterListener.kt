// Stand-in for the ad SDK's interstitial listener (ad service, not rebuilt).
package com.wxbocai.ads.core.listener

interface InterListener {
    fun onAdStartRequest(providerName: String)
    fun onAdLoaded(providerName: String)
    fun onAdExpose(providerName: String)
    fun onAdClicked(providerName: String)
    fun onAdClose(providerName: String)
    fun onAdFailed(providerName: String, error: String?)
    fun onAdFailedAll(providerName: String?)
}
