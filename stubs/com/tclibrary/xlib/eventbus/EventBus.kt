// Stand-in for xlib's event bus (not served): delivers on the main thread.
package com.tclibrary.xlib.eventbus

import android.os.*
import java.util.concurrent.CopyOnWriteArrayList

interface EventListener {
    fun onEventResult(event: BusEvent)
}

class BusEvent(private val key: String) {
    private var value: Any? = null

    fun setValue(value: Any?) = apply { this.value = value }

    fun <T> getValue(type: Class<T>) = value as T?

    fun isEvent(key: String) = key == this.key

    fun post() = EventBus.handler.post { EventBus.listeners.forEach { it.onEventResult(this) } }
}

object EventBus {
    val listeners = CopyOnWriteArrayList<EventListener>()
    val handler = Handler(Looper.getMainLooper())

    fun obtain(key: String) = BusEvent(key)

    fun register(listener: EventListener) = listeners.addIfAbsent(listener)

    fun unregister(listener: EventListener) = listeners.remove(listener)
}
