/*
 * Robolectric tests that drive the app's screens against a local HTTP server on port 8765. Most
 * tests sign up and log in with a random phone number, reading SMS codes from the server. They
 * then check the home tabs, update dialog, ad limits, video-tab polling and network callbacks. The
 * test object is itself an EventListener and has a @NetworkMonitor method, so events and network
 * states land in seen. Server calls finish on background threads while UI work waits on the main
 * looper, so waitFor alternates short sleeps with idling.
 */
package com.rensatro.tklive

import android.app.*
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.children
import com.glysyx.live.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rensatro.tklive.activity.*
import com.rensatro.tklive.ad.AdReporter
import com.rensatro.tklive.dialog.NoticeDialog
import com.rensatro.tklive.model.StatResp
import com.rensatro.tklive.network.*
import com.rensatro.tklive.util.*
import com.tclibrary.xlib.eventbus.*
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowToast.getLatestToast

@RunWith(RobolectricTestRunner::class)
class AppTest : EventListener {
    companion object {
        init { // the stand-in server
            // Runs once when the class loads; the process is destroyed at JVM shutdown, and the
            // one-second sleep gives it time to start listening.
            val server = ProcessBuilder("python3", "stubs/server.py", "8765").inheritIO().start()
            Runtime.getRuntime().addShutdownHook(Thread(server::destroy))
            Thread.sleep(1000)
        }
    }

    private val homes = mutableListOf<ActivityController<HomeActivity>>()
    private val seen = mutableListOf<Any>()
    /**
     * The number is 139 plus eight random digits; JUnit makes a new instance per test, so each
     * test most likely registers a fresh number.
     */
    private val phone = "139" + (10_000_000..99_999_999).random()

    /**
     * A JSON null code comes back from getString as the text "null", which the tests read as no
     * code yet.
     */
    private fun sms() = JSONObject(URL("http://127.0.0.1:8765/sms?phone=$phone").readText()).getString("code")

    /**
     * With no toast yet this returns the text "null", not null.
     */
    private fun toast() = getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text.toString()

    private fun idle(seconds: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun waitFor(condition: () -> Boolean) {
        // Up to 200 rounds of a 25 ms sleep plus idling, about 5 seconds, then a final assertion
        // so a timeout fails the test.
        repeat(200) { if (!condition()) Thread.sleep(25).also { idle() } }
        assertTrue(condition())
    }

    private fun Activity.fill(vararg texts: Pair<Int, String>, click: Int) = apply {
        texts.forEach { (id, text) -> findViewById<TextView>(id).text = text }
        findViewById<TextView>(click).performClick()
    }

    /**
     * Requests a code, waits until the server holds one, submits nickname and code, then waits for
     * the success toast; returns the SignActivity.
     */
    private fun sign() = buildActivity(SignActivity::class.java).setup().get().fill(R.id.etPhone to phone, click = R.id.btnSendCode).also {
        waitFor { sms() != "null" }
        it.fill(R.id.etNickname to "小明", R.id.etCode to sms(), click = R.id.btnSign)
        waitFor { toast() == "注册成功" }
    }

    /**
     * Signs up first and checks that a login without a code is refused locally. It then requests a
     * code and logs in, returning the Intent the finishing LoginActivity started.
     */
    private fun login() = buildActivity(LoginActivity::class.java).setup().get().run {
        sign()
        fill(R.id.etPhone to phone, click = R.id.btnLogin)
        assertEquals("请输入验证码", toast())
        fill(click = R.id.btnSendCode)
        waitFor { sms() != "null" }
        fill(R.id.etCode to sms(), click = R.id.btnLogin)
        waitFor { isFinishing }
        shadowOf(this).nextStartedActivity
    }

    private fun home() = buildActivity(HomeActivity::class.java, login()).setup().also { homes += it }.get()

    private fun HomeActivity.select(id: Int) = findViewById<BottomNavigationView>(R.id.botNav).setSelectedItemId(id).also { idle() }

    /**
     * Null when no fragment is tagged "javaClass" or it has no dialog yet.
     */
    private fun HomeActivity.notice() = (supportFragmentManager.findFragmentByTag("javaClass") as NoticeDialog?)?.dialog

    private fun Dialog.text() = findViewById<TextView>(android.R.id.message)?.text

    private fun postStatus(status: Int) = EventBus.obtain(EventKeys.SERVER_STATUS).setValue(StatResp(status, 4)).post().also { idle() }

    override fun onEventResult(event: BusEvent) {
        if (event.isEvent(EventKeys.SERVER_STATUS)) seen += event
    }

    @NetworkMonitor
    fun onNetworkStateChanged(state: NetworkState) {
        seen += state
    }

    @After
    fun leaveEventBus() = homes.forEach { it.pause().stop().destroy() }

    @Test
    fun launcherLogsInAndOpensHomeWithServerTabs() {
        val launcher = getApplication().packageManager.getLaunchIntentForPackage("com.glysyx.live")!!.component!!
        assertEquals(LoginActivity::class.java.name, launcher.className)
        val home = login()
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
    }

    @Test
    fun signCountsDownClosesAfterSuccessAndShowsServerErrors() {
        val sign = sign()
        // Right after a code request the button shows a 60-second countdown. After 3 idle seconds
        // the activity is finishing, and a repeat sign-up must show the already-registered error.
        assertEquals("重新获取(60)", sign.findViewById<TextView>(R.id.btnSendCode).text)
        idle(3)
        assertTrue(sign.isFinishing)
        sign.fill(click = R.id.btnSign)
        waitFor { toast() == "该手机号已注册" }
    }

    @Test
    fun homeShowsServerTabsWithTokenAndSwitchesFragments() {
        val home = home()
        val nav = home.findViewById<BottomNavigationView>(R.id.botNav)
        assertEquals(listOf(R.id.task, R.id.video, R.id.setting), nav.menu.children.map { it.itemId }.toList())
        val task = home.supportFragmentManager.fragments[0]
        // The task page loads with the stored token appended as access_token.
        assertEquals("http://127.0.0.1:8765/page/task?access_token=" + Prefs.getString("token", ""), shadowOf(task.view as WebView).lastLoadedUrl)
        home.select(R.id.setting)
        assertTrue(task.isHidden && home.supportFragmentManager.fragments[1].isVisible)
    }

    @Test
    fun homeShowsUpdateDialogForNewerVersion() {
        home()
        waitFor { ShadowDialog.getShownDialogs().any { it.text() == "新版本：修复已知问题" } }
    }

    @Test
    fun interstitialShowsOnTaskOrMineOnlyAfterGapAndBelowDailyLimit() {
        val home = home()
        waitFor { AdReporter.canLoad() }
        // Zero makes the gap since the last load as large as possible, so only the daily count can
        // block the ad.
        AdReporter.setLastLoadTime(0)
        val shown = AdStats.getCount("ad_inter")
        home.select(R.id.task)
        assertEquals(shown + 1, AdStats.getCount("ad_inter"))
        val ad = ShadowDialog.getLatestDialog()
        home.select(R.id.setting)
        // After three more increments today's count must block a new ad, so the latest dialog must
        // still be the first one.
        repeat(3) { AdStats.increment("ad_inter") }
        AdReporter.setLastLoadTime(0)
        home.select(R.id.task)
        assertSame(ad, ShadowDialog.getLatestDialog())
    }

    @Test
    fun videoTabPollsWhileVisibleAndShowsStatusNotices() {
        EventBus.register(this)
        val home = home()
        home.select(R.id.video)
        waitFor { home.notice()?.text() == "请登录管理后台操作续费" }
        postStatus(1)
        assertNull(home.notice())
        postStatus(3)
        // While paused, 30 idle seconds, three poll periods, must add nothing to seen.
        homes[0].pause()
        val polls = seen.size
        idle(30)
        Thread.sleep(500).also { idle() }
        assertEquals(polls, seen.size)
        // The status-3 post showed the queue notice with its queueNum of 4.
        assertEquals("前方还有 4 人排队，请稍后", home.notice()!!.text())
        homes[0].resume()
        waitFor { seen.size > polls }
        EventBus.unregister(this)
    }

    @Test
    fun networkMonitorReportsChangesUntilUnregistered() {
        val callbacks = shadowOf(getApplication().getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val network = ShadowNetwork.newInstance(1)
        NetworkMonitorManager.getInstance().register(this)
        // Only the first onLost, made while registered, reaches onNetworkStateChanged.
        callbacks.forEach { it.onLost(network) }
        idle()
        NetworkMonitorManager.getInstance().unregister(this)
        callbacks.forEach { it.onLost(network) }
        idle()
        assertEquals(listOf(NetworkState.NONE), seen)
    }
}
