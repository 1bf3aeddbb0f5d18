/*
 * Small helpers. Prefs wraps one private SharedPreferences file and needs init first, and
 * UserSession keeps string values in a concurrent map. UrlUtils adds a query parameter with ? or
 * &, and AdStats keeps a per-slot counter in Prefs that starts over each day.
 */
package com.rensatro.tklive.util

import android.content.*
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap

object Prefs {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    }

    fun getString(key: String, default: String) = prefs.getString(key, default)!!

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
}

object UserSession {
    val values = ConcurrentHashMap<String, String>()

    fun setUserId(userId: String) = put("userId", userId)

    fun put(key: String, value: String) = values.put(key, value)
}

object UrlUtils {
    fun appendParam(url: String, param: String) = url + (if ('?' in url) "&" else "?") + param
}

object AdStats {
    fun getCount(slot: String): Int {
        // Stored as the ISO date, a colon, then the count; a value from another day, or no value,
        // counts as 0.
        val (date, count) = Prefs.getString("ad_$slot", ":0").split(":")
        return if (date == LocalDate.now().toString()) count.toInt() else 0
    }

    fun increment(slot: String) = Prefs.putString("ad_$slot", "${LocalDate.now()}:${getCount(slot) + 1}")
}
