// Stand-in for the update manager library (not served).
package com.tclibrary.updatemanager

import android.app.*
import android.content.Intent
import android.net.Uri
import android.widget.ImageView

open class UpdateInfo(val versionCode: Int = 0, val notes: String = "", val url: String = "")

class UpdateCallback(private val builder: UpdateBuilder.Builder) {
    fun onResult(info: UpdateInfo): Unit = with(builder) {
        @Suppress("DEPRECATION")
        if (info.versionCode <= activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode) return
        val top = ImageView(activity).apply { setImageResource(topImage); setBackgroundColor(topColor) }
        AlertDialog.Builder(activity).setCustomTitle(top).setMessage(info.notes).setNegativeButton("以后再说", null)
            .setPositiveButton("立即更新") { _, _ -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url))) }.show()
    }
}

object UpdateBuilder {
    class Builder(val activity: Activity) {
        var checkVersion: (UpdateCallback) -> Unit = {}
        var topImage = 0
        var topColor = 0

        fun setOnCheckVersion(check: (UpdateCallback) -> Unit) = apply { checkVersion = check }

        fun setTopImage(res: Int, color: Int) = apply { topImage = res; topColor = color }

        fun build() = this

        fun show() = checkVersion(UpdateCallback(this))
    }
}
