/*
 * Shows a spinner, with an optional line of text below it, in a borderless dialog that a tap
 * outside cannot close. The message's string resource travels in the fragment arguments.
 * onCreateDialog builds the views in code each time, so no layout file is needed.
 */
package app.ui.recording

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * A small modal spinner, with a message when created with a string resource (0 = none).
 */
class LoadingDialog : DialogFragment() {

    companion object {
        private const val ARG_MESSAGE = "message"

        @JvmStatic
        fun create(messageRes: Int): LoadingDialog = LoadingDialog().apply {
            // Keeping the message in the arguments lets it outlive the system recreating the
            // fragment, which happens through the no-argument constructor.
            arguments = Bundle().apply { putInt(ARG_MESSAGE, messageRes) }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // Padding of 16 dp in pixels. At density 2.0 it is 32 px around the content, and the text
        // gets 16 px above it.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(context))
        }
        // Missing arguments, or a missing key, both give 0. A dialog made without create()
        // therefore shows only the spinner.
        val messageRes = arguments?.getInt(ARG_MESSAGE) ?: 0
        if (messageRes != 0) {
            content.addView(TextView(context).apply {
                setText(messageRes)
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(0, padding / 2, 0, 0)
            })
        }
        val dialog = Dialog(context)
        dialog.setContentView(content)
        // The transparent window background leaves only the spinner and the white text visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Only taps outside are blocked here; the back key follows the fragment's own cancelable
        // setting.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }
}
