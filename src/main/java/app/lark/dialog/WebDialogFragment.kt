/*
 * Shows a help page in a WebView inside a dialog sized to 72% of the screen width, with height at
 * 1.14 times the width. The WebView is built in code, placed under fl_content's other children,
 * and then configured and pointed at the help URL once the view exists. Any load or certificate
 * error reported to the client hides the page and shows the error tips at the dialog's size
 * through updateLayout, which reads the width computed in onStart.
 */
package app.lark.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import app.call.common.AppState
import app.imageurl.BaseView
import app.lark.R
import app.net.api.WebUrlConfig
import app.util.WebViewUtils

class WebDialogFragment : DialogFragment(), BaseView {

    private var viewCache: WebView? = null
    private var container: FrameLayout? = null
    /**
     * Set in onStart, so it stays 0 until the dialog first starts.
     */
    private var dialogWidth: Int = 0

    // Hides the web view and shows the error tips at the dialog's size
    fun updateLayout() {
        viewCache?.visibility = View.GONE
        container?.layoutParams?.width = dialogWidth
        // Uses the same 1.14 ratio as the window in onStart, so the tips fill the dialog.
        container?.layoutParams?.height = (dialogWidth * 1.14).toInt()
        container?.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AnimDialogLoading)
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lark_dialog_help, viewGroup, false).apply {
            val fl_content = this.findViewById<FrameLayout>(R.id.fl_content)
            container = this.findViewById<FrameLayout>(R.id.fl_error_tips)

            val webLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)

            // Made with AppState.context rather than the inflater's context.
            viewCache = WebView(AppState.context).apply {
                layoutParams = webLayoutParams
            }

            // Index 0 puts the web view first, so fl_content's other children draw over it.
            fl_content.addView(viewCache, 0)
        }
    }

    override fun onStart() {
        super.onStart()
        val dm = resources.displayMetrics
        // Example: a 1080 px wide screen gives width 777 (777.6 truncated) and height 885 (777 ×
        // 1.14 = 885.78 truncated).
        dialogWidth = (dm.widthPixels * 0.72).toInt()
        val height = (dialogWidth * 1.14).toInt()
        dialog?.window?.setLayout(dialogWidth, height)
        // Taps outside the sized window cancel the dialog.
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCache?.let {
            WebViewUtils.setupWithSettings(it)
        }
        // Transparent so the dialog's own background shows behind the page.
        viewCache?.setBackgroundColor(Color.TRANSPARENT)
        viewCache?.webViewClient = SslErrorWebViewClient()
        viewCache?.webChromeClient = WebChromeClient()
        viewCache?.loadUrl(WebUrlConfig.DEFAULT.helpUrl)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class SslErrorWebViewClient : android.webkit.WebViewClient() {

        override fun onReceivedError(view: android.webkit.WebView,
                                     errorCode: Int,
                                     description: String,
                                     failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            updateLayout()
        }

        // Leaves the certificate error to the platform's default handling and shows the error tips
        override fun onReceivedSslError(view: android.webkit.WebView, handler: android.webkit.SslErrorHandler, error: android.net.http.SslError) {
            super.onReceivedSslError(view, handler, error)
            updateLayout()
        }

        override fun shouldOverrideUrlLoading(view: android.webkit.WebView, url: String): Boolean {
            // Every link loads in this same web view; returning true keeps the system from
            // handling the URL itself.
            view.loadUrl(url)
            return true
        }
    }

    companion object {
        fun newInstance(): WebDialogFragment {
            return WebDialogFragment()
        }
    }
}
