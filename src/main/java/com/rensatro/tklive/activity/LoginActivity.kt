/*
 * Phone-and-code login screen. Sending a code and logging in each run the API call on the IO
 * dispatcher inside the lifecycle scope and toast the outcome. A successful login stores token,
 * user id and platform id in Prefs, opens HomeActivity with the server's tab map as the tabInfo
 * extra, and finishes this activity.
 */
package com.rensatro.tklive.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.glysyx.live.R
import com.rensatro.tklive.api.ApiClient
import com.rensatro.tklive.util.Prefs
import kotlinx.coroutines.*

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val etPhone = findViewById<TextView>(R.id.etPhone)
        val etCode = findViewById<TextView>(R.id.etCode)
        findViewById<TextView>(R.id.btnSendCode).setOnClickListener {
            lifecycleScope.launch {
                // runCatching turns any thrown error, network or parsing, into null, so the toast
                // falls back to the server's error text and then to a generic failure.
                val resp = withContext(Dispatchers.IO) { runCatching { ApiClient.instance.sendCode(etPhone.text.toString()) }.getOrNull() }
                ToastUtils.showLong(if (resp?.ok == true) "验证码已发送" else resp?.error ?: "发送失败")
            }
        }
        findViewById<TextView>(R.id.btnLogin).setOnClickListener {
            val phone = etPhone.text.toString()
            val code = etCode.text.toString()
            // Checked before any request; with both fields empty only the phone prompt shows.
            if (phone.isEmpty() || code.isEmpty()) return@setOnClickListener ToastUtils.showShort(if (phone.isEmpty()) "请输入手机号" else "请输入验证码")
            lifecycleScope.launch {
                val info = withContext(Dispatchers.IO) { runCatching { ApiClient.instance.login(phone, code) }.getOrNull() }
                // A failed call and ok=false share this path; for a failed call info is null, so
                // the generic text shows.
                if (info == null || !info.ok) return@launch ToastUtils.showLong(info?.error ?: "登录失败")
                Prefs.putString("token", info.token)
                Prefs.putString("user_id", info.userId)
                Prefs.putString("platform_id", info.platformId)
                startActivity(Intent(this@LoginActivity, HomeActivity::class.java).putExtra("tabInfo", info.tabInfo))
                finish()
            }
        }
        findViewById<TextView>(R.id.btnRegister).setOnClickListener { startActivity(Intent(this, SignActivity::class.java)) }
    }

    override fun isTitleBarVisible() = false

    override fun getLayoutId() = R.layout.activity_login
}
