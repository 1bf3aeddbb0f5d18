/*
 * Registers a user from a nickname, a phone number and a verification code. onCreate wires two
 * buttons: requestCode sends a code and then counts down on its button, and requestUserSign checks
 * the fields and submits the registration. Both run the network call on the IO dispatcher inside
 * lifecycleScope, where any exception becomes a null response that is reported like a failed one.
 * The binding comes from initBinding and must exist before onCreate and getContentView use it.
 */
package com.rensatro.tklive.activity

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.rensatro.tklive.api.ApiClient
import com.rensatro.tklive.common.Alert
import com.rensatro.tklive.databinding.ActivitySignBinding
import com.blankj.utilcode.util.ToastUtils
import com.tclibrary.xlib.config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignActivity : BaseActivity() {
    private lateinit var mBinding: ActivitySignBinding
    /**
     * Created on first use and reused for both the failure and the success alert.
     */
    private val alert: Alert by lazy {
        Alert()
    }

    private fun requestCode(){
        val phone = mBinding.etPhone.text.toString()
        // Only input of exactly 11 characters passes; the characters are not checked to be digits.
        if (phone.isEmpty() || phone.length != 11){
            ToastUtils.showShort("请输入手机号")
            return
        }
        lifecycleScope.launch {
            val resp = withContext(Dispatchers.IO) {
                try {
                    ApiClient.instance.sendCode(phone)
                }catch (e: Exception){
                    null
                }
            }
            // A null from the caught exception and a response with ok false both land here; the
            // server's error text is shown in place of the fallback when present.
            if (resp == null || !resp.ok){
                ToastUtils.showLong(resp?.error ?: "发送失败")
                return@launch
            }
            // The button is disabled only after a successful send, so a failed attempt can be
            // retried at once; the loop then runs 60 one-second steps.
            mBinding.btnSendCode.isEnabled = false
            // Countdown before the code can be requested again
            for (i in 60 downTo 1){
                mBinding.btnSendCode.text = "重新获取($i)"
                delay(1000)
            }
            mBinding.btnSendCode.text = "发送验证码"
            mBinding.btnSendCode.isEnabled = true
        }
    }
    private fun requestUserSign(){
        val nickName = mBinding.etNickname.text.toString()
        val phone = mBinding.etPhone.text.toString()
        val code = mBinding.etCode.text.toString()
        if (nickName.isEmpty()){
            ToastUtils.showShort("请输入昵称")
            return
        }
        // Unlike requestCode, the phone length is not checked here.
        if (phone.isEmpty()){
            ToastUtils.showShort("请输入手机号")
            return
        }
        if (code.isEmpty()) {
            ToastUtils.showShort("请输入验证码")
            return
        }

        lifecycleScope.launch {
            val resp = withContext(Dispatchers.IO) {
                try {
                    ApiClient.instance.register(nickName, phone, code)
                }catch (e: Exception){
                    null
                }
            }

            if (resp == null || !resp.ok){
                val error = resp?.error ?: "注册失败"
                ToastUtils.showLong(error)
                alert.show(this@SignActivity, Gravity.TOP, error, 3000)
            }else{
                ToastUtils.showLong("注册成功")
                alert.show(this@SignActivity, Gravity.TOP, "注册成功", 3000)
                // Waits as long as the alert's 3000 ms display time before closing; if the scope
                // is cancelled first, finish is never reached.
                delay(3000)
                finish()
            }
        }
    }

    override fun onCreate(saveInstanceState: Bundle?) {
        super.onCreate(saveInstanceState)
        // mBinding must already be set by initBinding here, since reading an unset lateinit
        // property throws.
        mBinding.btnSendCode.setOnClickListener {
            requestCode()
        }
        mBinding.btnSign.setOnClickListener {
            requestUserSign()
        }
    }

    override fun getContentView(): View {
        return mBinding.root
    }

    override fun initBinding() {
        mBinding = ActivitySignBinding.inflate(layoutInflater)
    }

    override fun initConfig(config: AppConfig) {
        super.initConfig(config)
        // Turns the enabled flag off for this screen after the base class has applied its
        // settings.
        config.enabled = false
    }

    override fun isTitleBarVisible(): Boolean {
        return false
    }
}
