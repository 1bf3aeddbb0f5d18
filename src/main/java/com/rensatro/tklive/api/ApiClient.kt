package com.rensatro.tklive.api

import com.rensatro.tklive.model.*
import com.tclibrary.xlib.http.HttpManager
import retrofit2.http.*

interface ApiService {
    @FormUrlEncoded
    @POST("sendCode")
    suspend fun sendCode(@Field("phone") phone: String): Resp

    @FormUrlEncoded
    @POST("register")
    suspend fun register(@Field("nickName") nickName: String, @Field("phone") phone: String, @Field("code") code: String): Resp

    @FormUrlEncoded
    @POST("login")
    suspend fun login(@Field("phone") phone: String, @Field("code") code: String): LoginInfo

    @GET("status")
    suspend fun status(@Query("id") id: String): StatResp

    @GET("adConfig")
    suspend fun adConfig(): AdConfig

    @FormUrlEncoded
    @POST("adReport")
    suspend fun adReport(@Field("provider") provider: String, @Field("slot") slot: String, @Field("type") type: String): Resp
}

object ApiClient {
    val instance: ApiService
        get() = service()

    fun service(): ApiService = HttpManager.instance().getService(ApiService::class.java)
}
