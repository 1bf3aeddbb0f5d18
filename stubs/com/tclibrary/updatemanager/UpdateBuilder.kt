// Stand-in for the update manager library (outside library, not served): asks the app for the newest
// version and, when its code is above the app's own, shows an update dialog.
package com.tclibrary.updatemanager

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.ImageView

interface UpdateInfo {
    val versionCode: Int
    val notes: String
    val url: String
}

class UpdateCallback internal constructor(private val builder: UpdateBuilder.Builder) {
    fun onResult(info: UpdateInfo) {
        val activity = builder.activity
        @Suppress("DEPRECATION")
        if (info.versionCode <= activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode) return
        val top = ImageView(activity)
        top.setImageResource(builder.topImage)
        top.setBackgroundColor(builder.topColor)
        AlertDialog.Builder(activity).setCustomTitle(top).setMessage(info.notes).setNegativeButton("以后再说", null)
            .setPositiveButton("立即更新") { _, _ -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url))) }
            .show()
    }
}

class UpdateBuilder private constructor(private val builder: Builder) {
    fun show() = builder.checkVersion(UpdateCallback(builder))

    class Builder(val activity: Activity) {
        internal var checkVersion: (UpdateCallback) -> Unit = {}
        internal var topImage = 0
        internal var topColor = 0

        fun setOnCheckVersion(check: (UpdateCallback) -> Unit) = apply { checkVersion = check }

        fun setTopImage(res: Int, color: Int) = apply { topImage = res; topColor = color }

        fun build() = UpdateBuilder(this)
    }
}
