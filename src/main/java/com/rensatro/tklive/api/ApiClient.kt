/*
 * Declares the server's GET endpoints as suspend functions taking query parameters, and gets their
 * implementation from HttpManager.
 */
package com.rensatro.tklive.api

import com.rensatro.tklive.model.*
import com.tclibrary.xlib.http.HttpManager
import retrofit2.http.*

interface ApiService {
    @GET("sendCode")
    suspend fun sendCode(@Query("phone") phone: String): Resp

    @GET("register")
    suspend fun register(@Query("nickName") nickName: String, @Query("phone") phone: String, @Query("code") code: String): Resp

    @GET("login")
    suspend fun login(@Query("phone") phone: String, @Query("code") code: String): LoginInfo

    @GET("status")
    suspend fun status(@Query("id") id: String): StatResp

    @GET("adConfig")
    suspend fun adConfig(): AdConfig

    @GET("adReport")
    suspend fun adReport(@Query("provider") provider: String, @Query("slot") slot: String, @Query("type") type: String): Resp
}

object ApiClient {
    /**
     * This is a getter, not a stored value: every access asks HttpManager again, so
     * HttpManager.init must have run before the first call.
     */
    val instance get() = service()

    fun service(): ApiService = HttpManager.instance().getService(ApiService::class.java)
}
