// Stand-in for utilcode's ToastUtils t/r (the served utilcode has neither): t a short toast, r a long one.
package com.blankj.utilcode.util

import android.app.Application
import android.widget.Toast

object ToastUtils {
    private fun app() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application

    fun t(text: CharSequence) = Toast.makeText(app(), text, Toast.LENGTH_SHORT).show()

    fun r(text: CharSequence) = Toast.makeText(app(), text, Toast.LENGTH_LONG).show()
}
