package com.rensatro.tklive.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.glysyx.live.R

/** View binding of layout activity_sign. */
class ActivitySignBinding private constructor(val root: View) {
    val etNickname: EditText = root.findViewById(R.id.etNickname)
    val etPhone: EditText = root.findViewById(R.id.etPhone)
    val etCode: EditText = root.findViewById(R.id.etCode)
    val btnSendCode: Button = root.findViewById(R.id.btnSendCode)
    val btnSign: Button = root.findViewById(R.id.btnSign)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivitySignBinding(inflater.inflate(R.layout.activity_sign, null))
    }
}
