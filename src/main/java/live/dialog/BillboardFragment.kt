/*
 * Shows a billboard web page in a WebView that is built in code and placed in the fragment's
 * layout, and swaps to an error image when loading fails. onCreateView builds and inserts the
 * WebView, and onViewCreated then sets it up and attaches its clients. When the host is
 * LiveBillboardActivity, onViewCreated also adds a JavaScript bridge. Callers then push pages
 * through loadUrl. The inner client turns load errors into the error-image state and asks the user
 * about SSL errors. onDestroyView detaches and destroys the WebView.
 */
package live.dialog

import android.annotation.SuppressLint
import android.annotation.TargetApi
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
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import app.imageurl.BaseFragment
import app.util.WebViewUtils
import app.call.common.AppState
import app.live.core.LayoutIds
import app.live.core.LiveIds
import app.live.core.StringIds
import me.zennerel.live.activity.LiveBillboardActivity
import timber.log.Timber

class BillboardFragment : BaseFragment() {

    companion object {
        fun newInstance(): BillboardFragment {
            return BillboardFragment()
        }
    }

    /**
     * Created in onCreateView rather than inflated, and built with AppState.context instead of the
     * hosting activity.
     */
    private var webView: WebView? = null
    private var netErrorImageView: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.live_fragment_billboard, container, false)
        val flContent = view.findViewById<FrameLayout>(LiveIds.fl_content)
        netErrorImageView = view.findViewById(LiveIds.id_web_view_net_error)

        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        webView = WebView(AppState.context)
        webView?.layoutParams = params
        // Index 0 makes the WebView the bottom child of the FrameLayout, so later children such as
        // the error image draw above it.
        flContent.addView(webView, 0)

        return view
    }

    override fun onDestroyView() {
        // 释放 WebView 占用资源
        val groupParent = webView?.parent as? ViewGroup
        // The WebView is removed from its parent before destroy() is called on it.
        groupParent?.removeView(webView)

        webView?.apply {
            stopLoading()
            clearHistory()
            removeAllViews()
            destroy()
        }

        super.onDestroyView()
    }

    @SuppressLint("AddJavascriptInterface")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView?.let {
            WebViewUtils.setupWithSettings(it)
        }

        webView?.webChromeClient = WebChromeClient()
        webView?.webViewClient = BillboardWebViewClient()

        val activity = activity
        if (activity is LiveBillboardActivity) {
            // The bridge is exposed to page scripts under the name "android", and only when the
            // host is LiveBillboardActivity. In that case the activity's advanceTab is also called
            // once the view is ready.
            webView?.addJavascriptInterface(BillboardJsBridge(activity), "android")
            activity.advanceTab()
        }
    }

    fun loadUrl(url: String) {
        // A URL equal to the WebView's current URL is ignored, so repeated calls with the same
        // page do not reload it.
        if (url != webView?.url) {
            webView?.loadUrl(url)
        }
    }

    private inner class BillboardWebViewClient : WebViewClient() {
        /**
         * Error state: the WebView is hidden with GONE and the error image is made visible.
         */
        private fun showNetErrorView() {
            webView?.visibility = View.GONE
            netErrorImageView?.visibility = View.VISIBLE
        }

        /**
         * This older callback shows the error view for every error it receives, without checking
         * the frame.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            showNetErrorView()
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Timber.w("WebViewClient onReceivedSslError desc : %s", error.toString())

            val activity = activity ?: return
            // Either button cancels the handler, so the page with the invalid certificate is not
            // loaded. With no attached activity, no dialog is shown.
            AlertDialog.Builder(activity)
                .setMessage(StringIds.webview_error_ssl_cert_invalid)
                .setPositiveButton(StringIds.webview_confirm_ssl_cert_invalid) { dialog, which ->
                    handler.cancel()
                }
                .setNegativeButton(StringIds.webview_cancel_ssl_cert_invalid) { dialog, which ->
                    handler.cancel()
                }
                .create()
                .show()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Every navigation is loaded in this same WebView, and returning true marks it as
            // handled here.
            view?.loadUrl(url)
            return true
        }

        @TargetApi(23)
        override fun onReceivedError(view: WebView?, req: WebResourceRequest?, rerr: WebResourceError?) {
            super.onReceivedError(view, req, rerr)
            // Only main-frame failures show the error view, so a failed subresource such as an
            // image leaves the page visible.
            if (req?.isForMainFrame == true) {
                showNetErrorView()
            }
        }
    }
}
