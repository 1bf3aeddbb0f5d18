// Stand-in for utilcode's ToastUtils: the served utilcode has neither t nor r.
package com.blankj.utilcode.util

import android.app.Application
import android.widget.Toast

object ToastUtils {
    private fun app() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application

    fun t(text: CharSequence) = Toast.makeText(app(), text, Toast.LENGTH_SHORT).show()

    fun r(text: CharSequence) = Toast.makeText(app(), text, Toast.LENGTH_LONG).show()
}
