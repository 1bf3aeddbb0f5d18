/*
 * Shared base for activities. onCreate lets a subclass adjust an AppConfig, fills the content from
 * a layout id or a binding view, and hides the action bar on request. Activities that implement
 * EventListener stay registered on the bus until onDestroy.
 */
package com.rensatro.tklive.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tclibrary.xlib.config.AppConfig
import com.tclibrary.xlib.eventbus.*
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle

open class BaseActivity : AppCompatActivity() {
    private val provider = AndroidLifecycle.createLifecycleProvider(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = AppConfig()
        initConfig(config)
        // A nonzero layout id wins; otherwise initBinding runs first so that getContentView can
        // return the view it built.
        if (getLayoutId() != 0) setContentView(getLayoutId()) else {
            initBinding()
            setContentView(getContentView())
        }
        if (!isTitleBarVisible()) supportActionBar?.hide()
        supportActionBar?.setDisplayHomeAsUpEnabled(config.enabled)
        if (this is EventListener) EventBus.register(this)
    }

    override fun onDestroy() {
        if (this is EventListener) EventBus.unregister(this)
        super.onDestroy()
    }

    open fun initConfig(config: AppConfig) = Unit

    open fun getLayoutId() = 0

    open fun initBinding() = Unit

    open fun getContentView(): View? = null

    open fun isTitleBarVisible() = true

    fun lifecycleProvider() = provider
}
