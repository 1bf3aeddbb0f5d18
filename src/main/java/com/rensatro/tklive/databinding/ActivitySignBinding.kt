/*
 * Binds the sign-up layout: inflate builds its view tree with no parent, and the constructor finds
 * each input and button by id, so the root must contain them all.
 */
package com.rensatro.tklive.databinding

import android.view.*
import android.widget.*
import com.glysyx.live.R

class ActivitySignBinding(val root: View) {
    val etNickname: EditText = root.findViewById(R.id.etNickname)
    val etPhone: EditText = root.findViewById(R.id.etPhone)
    val etCode: EditText = root.findViewById(R.id.etCode)
    val btnSendCode: Button = root.findViewById(R.id.btnSendCode)
    val btnSign: Button = root.findViewById(R.id.btnSign)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivitySignBinding(inflater.inflate(R.layout.activity_sign, null))
    }
}
