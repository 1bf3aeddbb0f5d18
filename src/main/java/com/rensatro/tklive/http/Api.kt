/*
 * Declares an RxJava version endpoint and an Observer base that hands each item to onSuccess,
 * shows any error as a short toast, and ignores subscription and completion.
 */
package com.rensatro.tklive.http

import com.blankj.utilcode.util.ToastUtils
import com.rensatro.tklive.model.VersionInfo
import io.reactivex.rxjava3.core.*
import io.reactivex.rxjava3.disposables.Disposable
import retrofit2.http.GET

interface Api {
    @GET("version")
    fun getVersion(): Observable<VersionInfo>
}

abstract class ResultCallback<T : Any> : Observer<T> {
    abstract fun onSuccess(info: T)

    override fun onNext(t: T) = onSuccess(t)

    override fun onError(e: Throwable) = ToastUtils.showShort(e.message ?: "网络错误")

    override fun onSubscribe(d: Disposable) = Unit

    override fun onComplete() = Unit
}
