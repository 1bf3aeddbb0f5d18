// Stand-in for xlib's HttpManager (not served).
package com.tclibrary.xlib.http

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object HttpManager {
    private lateinit var retrofit: Retrofit

    fun init(baseUrl: String, headers: Map<String, String>) {
        val client = OkHttpClient.Builder().addInterceptor {
            it.proceed(it.request().newBuilder().apply { headers.forEach(::header) }.build())
        }.build()
        retrofit = Retrofit.Builder().baseUrl(baseUrl).client(client).addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create()).build()
    }

    fun instance() = this

    fun <T> getService(service: Class<T>): T = retrofit.create(service)

    fun <T : Any> applySchedulers() = ObservableTransformer<T, T> { it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) }
}
