/*
 * Watches the default network through a ConnectivityManager callback and passes each change, as a
 * NetworkState, to the @NetworkMonitor methods of every registered object. Methods are found by
 * reflection when an object registers and are invoked on the main thread; runtime retention lets
 * that lookup see the annotation.
 */
package com.rensatro.tklive.network

import android.content.Context
import android.net.*
import android.net.NetworkCapabilities.*
import android.os.*
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

@Retention(AnnotationRetention.RUNTIME)
annotation class NetworkMonitor

enum class NetworkState { WIFI, MOBILE, OTHER, NONE }

class NetworkMonitorManager private constructor() : ConnectivityManager.NetworkCallback() {
    private val targets = ConcurrentHashMap<Any, List<Method>>()
    private val handler = Handler(Looper.getMainLooper())

    fun init(context: Context) = context.getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(this)

    fun register(target: Any) {
        // Class.methods lists public methods only, inherited ones included; each must take one
        // NetworkState or invoke throws.
        targets[target] = target.javaClass.methods.filter { it.isAnnotationPresent(NetworkMonitor::class.java) }
    }

    fun unregister(target: Any) = targets.remove(target)

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = dispatch(
        when {
            caps.hasTransport(TRANSPORT_WIFI) -> NetworkState.WIFI
            caps.hasTransport(TRANSPORT_CELLULAR) -> NetworkState.MOBILE
            else -> NetworkState.OTHER
        }
    )

    override fun onLost(network: Network) = dispatch(NetworkState.NONE)

    private fun dispatch(state: NetworkState) {
        handler.post { targets.forEach { (target, methods) -> methods.forEach { it.invoke(target, state) } } }
    }

    companion object {
        private val instance = NetworkMonitorManager()

        fun getInstance() = instance
    }
}
