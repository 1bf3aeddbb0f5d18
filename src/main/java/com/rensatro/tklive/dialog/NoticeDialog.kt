/*
 * Dialog fragment with a title, message and one button; the texts travel in the arguments bundle,
 * and the click callback is kept in a field set by newInstance.
 */
package com.rensatro.tklive.dialog

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

class NoticeDialog : DialogFragment() {
    private var onClick: (NoticeDialog) -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext()).setTitle(args.getString("title")).setMessage(args.getString("text"))
            .setPositiveButton(args.getString("button"), null).create().apply {
                // Setting the listener after the dialog shows replaces the default one, so a tap
                // calls onClick but does not close the dialog; the callback must dismiss it if
                // needed.
                setOnShowListener { getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onClick(this@NoticeDialog) } }
            }
    }

    companion object {
        fun newInstance(title: String, text: String, button: String, onClick: (NoticeDialog) -> Unit) = NoticeDialog().apply {
            arguments = bundleOf("title" to title, "text" to text, "button" to button)
            this.onClick = onClick
        }

        fun newQueueInstance(queueNum: Int, onClick: (NoticeDialog) -> Unit) =
            newInstance("服务器排队中", "前方还有 $queueNum 人排队，请稍后", "重新检测", onClick)
    }
}
