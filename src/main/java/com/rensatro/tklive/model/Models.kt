/*
 * Data types for API replies and config. LoginInfo extends Resp to carry ok and error, and both it
 * and TabInfo are Serializable so the tab map can go into an Intent extra.
 */
package com.rensatro.tklive.model

import com.tclibrary.updatemanager.UpdateInfo
import java.io.Serializable

open class Resp(val ok: Boolean = false, val error: String? = null)

class LoginInfo(val token: String = "", val userId: String = "", val platformId: String = "", val tabInfo: HashMap<String, TabInfo> = HashMap()) :
    Resp(), Serializable {
    class TabInfo(var url: String = "", val show: Boolean = false) : Serializable
}

class StatResp(val status: Int = 0, val queueNum: Int = 0)

class VersionInfo : UpdateInfo()

class AdConfig(val enabled: Boolean = false, val limits: Map<String, Int> = emptyMap())
