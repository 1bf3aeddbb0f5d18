package com.rensatro.tklive

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper.getMainLooper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.glysyx.live.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rensatro.tklive.activity.*
import com.rensatro.tklive.ad.AdReporter
import com.rensatro.tklive.dialog.NoticeDialog
import com.rensatro.tklive.fragment.*
import com.rensatro.tklive.model.StatResp
import com.rensatro.tklive.network.*
import com.rensatro.tklive.util.*
import com.tclibrary.xlib.eventbus.EventBus
import com.tclibrary.xlib.http.HttpManager
import okhttp3.mockwebserver.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.net.URL
import java.time.Duration

/** Runs the app against the stand-in server that `mvn test` starts. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val homes = mutableListOf<ActivityController<HomeActivity>>()
    private val states = mutableListOf<NetworkState>()

    private fun sms(phone: String) = JSONObject(URL("http://127.0.0.1:8765/sms?phone=$phone").readText()).getString("code")

    private fun idle(seconds: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun waitFor(condition: () -> Boolean) {
        repeat(200) { if (!condition()) Thread.sleep(25).also { idle() } }
        assertTrue(condition())
    }

    private fun <T : Activity> Class<T>.fill(vararg texts: Pair<Int, String>, click: Int) = buildActivity(this).setup().get().fill(*texts, click = click)

    private fun <T : Activity> T.fill(vararg texts: Pair<Int, String>, click: Int) = apply {
        texts.forEach { (id, text) -> findViewById<TextView>(id).text = text }
        findViewById<TextView>(click).performClick()
    }

    /** Registers a new phone through SignActivity and logs it in through LoginActivity. */
    private fun login(): LoginActivity {
        val phone = "139" + (10_000_000..99_999_999).random()
        SignActivity::class.java.fill(R.id.etPhone to phone, click = R.id.btnSendCode)
        waitFor { sms(phone) != "null" }
        SignActivity::class.java.fill(R.id.etNickname to "小明", R.id.etPhone to phone, R.id.etCode to sms(phone), click = R.id.btnSign)
        waitFor { getTextOfLatestToast() == "注册成功" }
        val login = LoginActivity::class.java.fill(R.id.etPhone to phone, click = R.id.btnLogin)
        assertEquals("请输入验证码", getTextOfLatestToast())
        login.fill(click = R.id.btnSendCode)
        waitFor { sms(phone) != "null" }
        login.fill(R.id.etCode to sms(phone), click = R.id.btnLogin)
        waitFor { login.isFinishing }
        return login
    }

    private fun home() = buildActivity(HomeActivity::class.java, shadowOf(login()).nextStartedActivity).setup().also { homes += it }.get()

    private fun HomeActivity.select(id: Int) {
        findViewById<BottomNavigationView>(R.id.botNav).selectedItemId = id
        idle()
    }

    private fun HomeActivity.notice() = (supportFragmentManager.findFragmentByTag("javaClass") as NoticeDialog?)?.dialog as AlertDialog?

    /** Answers status with these replies (the stand-in server always answers 2, expired). */
    private fun statusServer(vararg replies: String) = MockWebServer().apply {
        replies.forEach { enqueue(MockResponse().setBody(it)) }
        HttpManager.init(url("/").toString(), UserSession.values)
    }

    @After
    fun leaveEventBus() = homes.forEach { it.pause().stop().destroy() }

    @Test
    fun launcherLogsInAndOpensHomeWithServerTabs() {
        val app = getApplication()
        assertEquals(LoginActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        val intent = shadowOf(login()).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertEquals(setOf("task", "mall", "video", "mine"), (intent.getSerializableExtra("tabInfo") as Map<*, *>).keys)
        assertEquals(16, Prefs.getString("token", "").length)
    }

    @Test
    fun signCountsDownShowsErrorsAndClosesAfterSuccess() {
        val phone = "138" + (10_000_000..99_999_999).random()
        SignActivity::class.java.fill(R.id.etPhone to phone, click = R.id.btnSign)
        assertEquals("请输入昵称", getTextOfLatestToast())
        val sign = SignActivity::class.java.fill(R.id.etPhone to phone, click = R.id.btnSendCode)
        waitFor { sign.findViewById<TextView>(R.id.btnSendCode).text == "重新获取(60)" }
        sign.fill(R.id.etNickname to "小明", R.id.etCode to "0", click = R.id.btnSign)
        waitFor { getTextOfLatestToast() == "验证码错误" }
        sign.fill(R.id.etCode to sms(phone), click = R.id.btnSign)
        waitFor { getTextOfLatestToast() == "注册成功" }
        idle(3)
        assertTrue(sign.isFinishing)
        SignActivity::class.java.fill(R.id.etNickname to "小红", R.id.etPhone to phone, R.id.etCode to "0", click = R.id.btnSign)
        waitFor { getTextOfLatestToast() == "该手机号已注册" }
    }

    @Test
    fun homeShowsServerTabsWithTokenAndSwitchesFragments() {
        val home = home()
        val nav = home.findViewById<BottomNavigationView>(R.id.botNav)
        assertEquals(listOf(R.id.task, R.id.video, R.id.setting), nav.menu.children.map { it.itemId }.toList())
        assertEquals(R.id.task, nav.selectedItemId)
        val task = home.supportFragmentManager.findFragmentByTag(HomeTaskFragment::class.java.name)!!
        val url = "http://127.0.0.1:8765/page/task?access_token=" + Prefs.getString("token", "")
        assertEquals(url, shadowOf(task.view as WebView).lastLoadedUrl)
        home.select(R.id.setting)
        assertTrue(task.isHidden)
        assertTrue(home.supportFragmentManager.findFragmentByTag(HomeMineFragment::class.java.name)!!.isVisible)
    }

    @Test
    fun homeShowsUpdateDialogForNewerVersion() {
        home()
        waitFor { ShadowDialog.getShownDialogs().any { it.findViewById<TextView>(android.R.id.message)?.text == "新版本：修复已知问题" } }
    }

    @Test
    fun interstitialShowsOnTaskOrMineOnlyAfterGapAndBelowDailyLimit() {
        val home = home()
        waitFor { AdReporter.canLoad() }
        AdReporter.setLastLoadTime(0)
        val shown = AdStats.getCount("ad_inter")
        home.select(R.id.video)
        home.select(R.id.task)
        assertEquals(shown + 1, AdStats.getCount("ad_inter"))
        val ad = ShadowDialog.getLatestDialog()
        home.select(R.id.setting)
        assertSame(ad, ShadowDialog.getLatestDialog())
        repeat(AdReporter.getLimit("YOUR_INTER_AD_SLOT_ID")) { AdStats.increment("ad_inter") }
        AdReporter.setLastLoadTime(0)
        home.select(R.id.task)
        assertSame(ad, ShadowDialog.getLatestDialog())
    }

    @Test
    fun videoTabShowsExpiryNoticeOnceAndQueueNoticeUntilStatusOne() {
        val home = home()
        EventBus.obtain(EventKeys.SERVER_STATUS).setValue(StatResp(2)).post()
        idle()
        assertNull(home.notice())
        home.select(R.id.video)
        waitFor { home.notice()?.findViewById<TextView>(android.R.id.message)?.text == "请登录管理后台操作续费" }
        EventBus.obtain(EventKeys.SERVER_STATUS).setValue(StatResp(2)).post()
        idle()
        assertEquals(1, home.supportFragmentManager.fragments.count { it is NoticeDialog })
        home.notice()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(home.notice())

        val server = statusServer("""{"status":2}""", """{"status":1}""")
        EventBus.obtain(EventKeys.SERVER_STATUS).setValue(StatResp(3, 4)).post()
        idle()
        assertEquals("前方还有 4 人排队，请稍后", home.notice()!!.findViewById<TextView>(android.R.id.message)!!.text)
        home.notice()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { server.requestCount == 1 }
        Thread.sleep(200)
        idle()
        assertTrue(home.notice()!!.isShowing)
        home.notice()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { home.notice() == null }
    }

    @Test
    fun videoTabPollsStatusOnlyWhileVisible() {
        val home = home()
        val server = statusServer(*Array(3) { """{"status":1}""" })
        home.select(R.id.video)
        waitFor { server.requestCount == 1 }
        homes[0].pause()
        idle(30)
        Thread.sleep(200)
        assertEquals(1, server.requestCount)
        homes[0].resume()
        waitFor { server.requestCount == 2 }
    }

    @NetworkMonitor
    fun onNetworkStateChanged(state: NetworkState) {
        states += state
    }

    @Test
    fun networkMonitorReportsChangesUntilUnregistered() {
        val callbacks = shadowOf(getApplication().getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        fun change() = callbacks.forEach {
            it.onLost(ShadowNetwork.newInstance(1))
            it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), wifi)
            idle()
        }
        NetworkMonitorManager.getInstance().register(this)
        change()
        assertEquals(listOf(NetworkState.NONE, NetworkState.WIFI), states)
        NetworkMonitorManager.getInstance().unregister(this)
        change()
        assertEquals(2, states.size)
    }
}
