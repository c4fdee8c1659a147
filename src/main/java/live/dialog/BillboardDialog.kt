/*
 * Shows a web page inside a dialog fragment sized to part of the screen. newInstance puts the URL
 * and liveId into the arguments, onCreateView builds a WebView in code and places it in the
 * content frame, and onViewCreated reads the arguments, sets the clients and starts the load. A
 * failed main-frame load hides the WebView and shows the error frame. onDestroyView removes and
 * destroys the WebView before the base class tears down the view.
 */
package live.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import app.call.common.AppState
import app.imageurl.BaseDialogFragment
import app.live.R
import app.util.WebViewUtils
import me.zennerel.live.activity.LiveActivity

class BillboardDialog : BaseDialogFragment() {

    /**
     * Created in onCreateView, so it is null before the view exists; every use goes through a safe
     * call.
     */
    private var webView: WebView? = null
    private var errorTipsView: FrameLayout? = null
    var liveId: String? = null

    companion object {
        /**
         * The values travel in the arguments Bundle rather than fields, and either may be null; a
         * null or empty url means nothing is loaded.
         */
        fun newInstance(url: String?, liveId: String?): BillboardDialog {
            val dialog = BillboardDialog()
            val bundle = Bundle()
            bundle.putString("url", url)
            bundle.putString("liveId", liveId)
            dialog.arguments = bundle
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.live_dialog_guest_billboard, container, false)

        val contentLayout = view.findViewById<FrameLayout>(R.id.fl_content)
        errorTipsView = view.findViewById(R.id.fl_error_tips)

        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView = WebView(AppState.context)
        webView?.layoutParams = params
        // Index 0 puts the WebView beneath the frame's other children, so the views declared in
        // the layout draw over it.
        contentLayout.addView(webView, 0)

        return view
    }

    override fun onDestroyView() {
        (webView?.parent as? ViewGroup)?.removeView(webView)

        // The WebView has just been detached from its parent; loading stops and history is cleared
        // before destroy(), and all of this runs before super.onDestroyView().
        webView?.stopLoading()
        webView?.clearHistory()
        webView?.removeAllViews()
        webView?.destroy()

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Example: a 1080x2400 screen gives 885.6 and 1872.0, which toInt() truncates to an
        // 885x1872 window.
        var width = resources.displayMetrics.widthPixels * 0.82
        var height = resources.displayMetrics.heightPixels * 0.78

        // The size is set here because the dialog's window exists by onStart; animation resource 0
        // means the window has no animations.
        dialog?.window?.setWindowAnimations(0)
        dialog?.window?.setLayout(width.toInt(), height.toInt())
        dialog?.setCanceledOnTouchOutside(true)
    }

    @SuppressLint("AddJavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        liveId = arguments?.getString("liveId")
        val url = arguments?.getString("url")
        webView?.let {
            WebViewUtils.setupWithSettings(it)
        }
        webView?.webChromeClient = WebChromeClient()
        webView?.webViewClient = BillboardWebViewClient()
        // The bridge is exposed to page scripts as "android" only when the host activity is a
        // LiveActivity.
        if (activity is LiveActivity) {
            webView?.addJavascriptInterface(BillboardJsBridge2(this), "android")
        }

        if (!url.isNullOrEmpty()) {
            webView?.loadUrl(url)
        }
    }

    private inner class BillboardWebViewClient : WebViewClient() {

        /**
         * Nothing here makes the WebView visible again, so the error frame stays until the dialog
         * closes.
         */
        private fun showErrorTips() {
            errorTipsView?.visibility = View.VISIBLE
            webView?.visibility = View.GONE
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Only main-frame failures switch to the error frame; failed images or scripts leave
            // the page showing.
            if (request?.isForMainFrame == true) {
                showErrorTips()
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            timber.log.Timber.i("WebViewClient onReceivedSslError desc : %s", error.toString())
            // Tells the user of the invalid certificate; either button cancels the load
            activity?.let {
                with(AlertDialog.Builder(it)) {
                    setMessage(R.string.webview_error_ssl_cert_invalid)
                    setPositiveButton(R.string.webview_confirm_ssl_cert_invalid, DialogInterface.OnClickListener { _, _ -> handler.cancel() })
                    setNegativeButton(R.string.webview_cancel_ssl_cert_invalid, DialogInterface.OnClickListener { _, _ -> handler.cancel() })
                    create().show()
                }
            }
        }

        /**
         * Returning true after loading the URL in this same WebView keeps every link click inside
         * the dialog.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            view?.loadUrl(url)
            return true
        }

    }

}
