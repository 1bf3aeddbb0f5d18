/*
 * Runs the bottom-navigation home screen. On creation it copies the stored user and platform ids
 * into the session, registers for network monitoring, starts bootstrap work and an update check,
 * then builds the tab bar and the interstitial ad helper. Tabs come from a map in the launching
 * intent. Menu items with no entry in that map are removed. Each tab's fragment is created lazily
 * and swapped in by switchFragment, which records it in currentTag. currentTag then decides when
 * video-visibility events are posted and whether server-status dialogs appear. Selecting the task
 * or settings tab may load an interstitial, which is shown as soon as it finishes loading.
 */
package com.rensatro.tklive.activity

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.rensatro.tklive.EventKeys
import com.rensatro.tklive.common.CommonBootstrap
import com.rensatro.tklive.dialog.NoticeDialog
import com.rensatro.tklive.fragment.CommunityFragment
import com.rensatro.tklive.fragment.HomeMallFragment
import com.rensatro.tklive.fragment.HomeMineFragment
import com.rensatro.tklive.fragment.HomeTaskFragment
import com.rensatro.tklive.fragment.VideoFragment
import com.rensatro.tklive.fragment.VideoMaterialFragment
import com.rensatro.tklive.http.Api
import com.rensatro.tklive.http.ResultCallback
import com.rensatro.tklive.ad.AdReporter
import com.rensatro.tklive.api.ApiClient
import com.rensatro.tklive.util.AdStats
import com.rensatro.tklive.util.Prefs
import com.rensatro.tklive.util.UrlUtils
import com.rensatro.tklive.util.UserSession
import com.rensatro.tklive.model.LoginInfo
import com.rensatro.tklive.model.StatResp
import com.rensatro.tklive.model.VersionInfo
import com.rensatro.tklive.network.NetworkMonitor
import com.rensatro.tklive.network.NetworkMonitorManager
import com.rensatro.tklive.network.NetworkState
import com.glysyx.live.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tclibrary.updatemanager.UpdateBuilder
import com.tclibrary.updatemanager.UpdateCallback
import com.tclibrary.xlib.config.AppConfig
import com.tclibrary.xlib.eventbus.BusEvent
import com.tclibrary.xlib.eventbus.EventBus
import com.tclibrary.xlib.eventbus.EventListener
import com.tclibrary.xlib.http.HttpManager
import com.wxbocai.ads.core.helper.AdHelperInter
import com.wxbocai.ads.core.listener.InterListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeActivity : BaseActivity(), EventListener {

    /**
     * Created once by initInterAd. Before that it is null, so the safe calls on it do nothing.
     */
    private var adInter: AdHelperInter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        UserSession.setUserId(Prefs.getString("user_id", ""))
        UserSession.put("PlatformID", Prefs.getString("platform_id", ""))

        // The unregister call in onDestroy balances this registration.
        NetworkMonitorManager.getInstance().register(this)

        CommonBootstrap().start()
        checkAppUpdate()

        // Must run before any tab fragment is read, because the lazy task, mall and mine fragments
        // read the lateinit tabInfo assigned there.
        initBottomNav()
        initInterAd()
    }

    override fun onDestroy() {
        NetworkMonitorManager.getInstance().unregister(this)
        super.onDestroy()
    }

    override fun onPause() {
        // Reading videoFragment creates its lazy instance if needed, just to compare class names.
        // Leaving the activity while the video tab is current posts 0, and onResume posts 1 again.
        if (currentTag == videoFragment.javaClass.name) {
            EventBus.obtain(EventKeys.VIDEO_TAB_VISIBLE).apply {
                setValue(0)
                post()
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (currentTag == videoFragment.javaClass.name) {
            EventBus.obtain(EventKeys.VIDEO_TAB_VISIBLE).apply {
                setValue(1)
                post()
            }
        }
    }

    private fun checkAppUpdate() {
        UpdateBuilder.Builder(this).apply {
            // The update manager calls this lambda to fetch version data. Only onSuccess is
            // overridden, so the callback gets a result only from a successful request.
            setOnCheckVersion { updateCallback -> requestVersion(updateCallback) }
            setTopImage(R.mipmap.update_dialog_top_img, Color.parseColor("#FC2824"))
        }.build().show()
    }

    private fun requestVersion(callback: UpdateCallback) {
        // bindToLifecycle ties the subscription to this activity's lifecycle, so the request is
        // dropped when the activity goes away.
        HttpManager.instance().getService(Api::class.java).getVersion()
            .compose(HttpManager.applySchedulers())
            .compose(lifecycleProvider().bindToLifecycle())
            .subscribe(object : ResultCallback<VersionInfo>() {
                override fun onSuccess(info: VersionInfo) {
                    callback.onResult(info)
                }
            })
    }

    private fun initInterAd() {
        // The same "ad_inter" key is used for reporting, for the shown count and for the limit
        // read in loadInterAdIfDue.
        adInter = AdHelperInter(
            this,
            "ad_inter",
            object : InterListener {
                override fun onAdStartRequest(providerName: String) = Unit

                override fun onAdExpose(providerName: String) {
                    // Exposures are reported with code "1" and also counted toward the limit.
                    // Clicks are reported with "2" and not counted.
                    AdReporter.report(providerName, "ad_inter", "1") { }
                    AdStats.increment("ad_inter")
                }

                override fun onAdClicked(providerName: String) {
                    AdReporter.report(providerName, "ad_inter", "2") { }
                }

                override fun onAdClose(providerName: String) = Unit

                override fun onAdFailedAll(providerName: String?) = Unit

                override fun onAdFailed(providerName: String, error: String?) {
                    ToastUtils.showShort("插屏广告加载失败")
                }

                override fun onAdLoaded(providerName: String) {
                    // Showing on load means any load() started by loadInterAdIfDue ends in a
                    // display once it succeeds.
                    adInter?.show()
                }
            }
        )
    }

    private val videoFragment: VideoFragment by lazy { VideoFragment() }

    private val taskFragment: HomeTaskFragment by lazy {
        // A missing tab entry gives an empty url. The url already carries the token appended in
        // initBottomNav.
        val url = tabInfo["task"]?.url ?: ""
        HomeTaskFragment.newInstance(url, "", "", "", "")
    }

    private val mallFragment: HomeMallFragment by lazy {
        val url = tabInfo["mall"]?.url ?: ""
        HomeMallFragment.newInstance(url, "", "", "", "")
    }

    private val mineFragment: HomeMineFragment by lazy {
        val url = tabInfo["mine"]?.url ?: ""
        HomeMineFragment.newInstance(url, "", "", "", "")
    }

    private val communityFragment: CommunityFragment by lazy { CommunityFragment() }

    private val videoMaterialFragment: VideoMaterialFragment by lazy { VideoMaterialFragment() }

    /**
     * Holds the class name of the shown fragment, used as its transaction tag. It is empty until
     * the first switch.
     */
    private var currentTag: String = ""

    private lateinit var tabInfo: HashMap<String, LoginInfo.TabInfo>

    private lateinit var bottomNav: BottomNavigationView

    private var noticeDialog: NoticeDialog? = null

    /**
     * Maps menu ids to tabInfo keys. mapOf keeps the last value for a repeated key, so
     * R.id.setting resolves to "mine".
     */
    private val tabIdToName: Map<Int, String> = mapOf(
        R.id.mall to "mall",
        R.id.task to "task",
        R.id.video to "video",
        R.id.community to "community",
        R.id.setting to "settting",
        R.id.setting to "mine",
    )

    private val navListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        onNavItemSelected(item)
    }

    private fun initBottomNav() {
        bottomNav = findViewById(R.id.botNav)
        bottomNav.setOnNavigationItemSelectedListener(navListener)

        // The launching intent must carry a tabInfo map. If the extra is absent, this non-null
        // cast throws.
        tabInfo = intent.getSerializableExtra("tabInfo") as HashMap<String, LoginInfo.TabInfo>
        // Iterate over a snapshot so removing items does not skip the following one
        for (menuItem in bottomNav.menu.children.toList()) {
            // Items whose id has no name in the map stay in the menu unchanged.
            val tabName = tabIdToName[menuItem.itemId] ?: continue
            val info = tabInfo[tabName]
            if (info == null) {
                bottomNav.menu.removeItem(menuItem.itemId)
                continue
            }
            if (!info.show) {
                bottomNav.menu.removeItem(menuItem.itemId)
            }
            // The token is appended to the entry's url in place, before the lazy fragments read
            // that url.
            if (!TextUtils.isEmpty(info.url)) {
                val token = Prefs.getString("token", "")
                info.url = UrlUtils.appendParam(info.url, "access_token=$token")
            }
        }

        // Posting defers the selection until after onCreate finishes. setSelectedItemId triggers
        // navListener, and that performs the first switchFragment.
        bottomNav.post {
            selectFirstTab()
        }
    }

    private fun selectFirstTab() {
        // At least one item must remain after the removals above, or getItem(0) throws.
        val firstItem = bottomNav.menu.getItem(0)
        bottomNav.setSelectedItemId(firstItem.itemId)
    }

    private fun onNavItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.community -> switchFragment(communityFragment)
            R.id.mall -> switchFragment(mallFragment)
            R.id.video -> switchFragment(videoFragment)
            // The ad check and the direct onResume call run on every selection of this tab, even
            // when switchFragment then returns early.
            R.id.task -> {
                loadInterAdIfDue()
                taskFragment.onResume()
                switchFragment(taskFragment)
            }
            R.id.setting -> {
                loadInterAdIfDue()
                switchFragment(mineFragment)
            }
        }

        // The video tab posts 1 and every other tab posts 0, matching the onPause and onResume
        // signals.
        if (item.itemId != R.id.video) {
            EventBus.obtain(EventKeys.VIDEO_TAB_VISIBLE).apply {
                setValue(0)
                post()
            }
        } else {
            EventBus.obtain(EventKeys.VIDEO_TAB_VISIBLE).apply {
                setValue(1)
                post()
            }
        }

        // Returning true lets the navigation bar mark the item as selected.
        return true
    }

    private fun switchFragment(fragment: Fragment) {
        val targetTag = fragment.javaClass.name
        // Re-selecting the fragment already shown skips the transaction.
        if (TextUtils.equals(currentTag, targetTag)) return

        val ft = supportFragmentManager.beginTransaction()
        val current = supportFragmentManager.findFragmentByTag(currentTag)

        // On the first switch currentTag is empty and no fragment is found, so the target is just
        // added.
        if (current == null) {
            ft.add(R.id.fragmentContainer, fragment, targetTag)
                .commit()
        } else {
            // Later switches hide the old fragment instead of removing it, so its instance stays
            // in the manager. Returning to it shows it again without re-adding.
            ft.hide(current)
            if (fragment.isAdded) {
                ft.show(fragment)
            } else {
                ft.add(R.id.fragmentContainer, fragment, targetTag)
            }
            ft.commit()
        }

        currentTag = targetTag
    }

    // Loads an interstitial ad at most every two minutes and only below the daily limit
    private fun loadInterAdIfDue() {
        val now = System.currentTimeMillis()
        val shown = AdStats.getCount("ad_inter")
        val limit = AdReporter.getLimit("ad_inter")
        // Example: with the last load at 100,000 ms and now 190,000 ms, the gap is 90,000, below
        // 120,000, so nothing loads. A shown count of 3 against a limit of 3 also returns.
        if (now - AdReporter.getLastLoadTime() < 120_000 || !AdReporter.canLoad() || shown >= limit) {
            return
        }
        adInter?.load()
        // The time is stored only when a load is started, so skipped checks do not push back the
        // next allowed load.
        AdReporter.setLastLoadTime(now)
    }

    override fun onEventResult(event: BusEvent) {
        // Status events are handled only while the video tab is current. The null checks on
        // noticeDialog keep at most one dialog open at a time.
        if (event.isEvent(EventKeys.SERVER_STATUS) && currentTag == videoFragment.javaClass.name) {
            val statResp = event.getValue(StatResp::class.java) as StatResp
            when (statResp.status) {
                1 -> {
                    // Status 1 closes whichever dialog is showing.
                    noticeDialog?.dismiss()
                    noticeDialog = null
                }

                2 -> if (noticeDialog == null) {
                    noticeDialog = NoticeDialog.newInstance("服务器已过期", "请登录管理后台操作续费", "知道了") {
                        it.dismiss()
                        noticeDialog = null
                    }
                    noticeDialog!!.show(supportFragmentManager, "javaClass")
                }

                3 -> if (noticeDialog == null) {
                    // The queue dialog's action checks status on the IO dispatcher. Any exception
                    // becomes null and leaves the dialog open; only a status of 1 closes it.
                    // lifecycleScope cancels the check if the activity is destroyed.
                    noticeDialog = NoticeDialog.newQueueInstance(statResp.queueNum) {
                        lifecycleScope.launch {
                            val resp = withContext(Dispatchers.IO) {
                                try {
                                    ApiClient.service().status("")
                                } catch (e: Exception) {
                                    null
                                }
                            }
                            if (resp?.status == 1) {
                                it.dismiss()
                                noticeDialog?.dismiss()
                                noticeDialog = null
                            }
                        }
                    }
                    noticeDialog!!.show(supportFragmentManager, "javaClass")
                }
            }
        }
    }

    override fun initConfig(config: AppConfig) {
        super.initConfig(config)
        config.enabled = false
    }

    @NetworkMonitor
    fun onNetworkStateChanged(state: NetworkState) {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_home
    }
}
