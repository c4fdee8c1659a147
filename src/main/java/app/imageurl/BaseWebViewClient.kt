/*
 * Routes every navigation the WebView attempts through one check. That check either hands the URL
 * to another app as an intent, or reloads it with a Referer taken from WebUrlConfig, or returns
 * false so the WebView loads it itself. Subclasses supply context2, which both starts the external
 * activities and builds the SSL error dialog; when it is null those steps are skipped. SSL errors
 * are logged and answered through a dialog whose buttons resolve the SslErrorHandler.
 */
package app.imageurl

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import app.call.common.StringResources
import app.net.api.WebUrlConfig
import app.util.WindowExtensions
import timber.log.Timber

abstract class BaseWebViewClient : WebViewClient(){
    protected abstract val context2: Context?

    private fun shouldOpenExternally(view: WebView?, url: String): Boolean {
        // URLs containing either fragment go to the system as ACTION_VIEW intents and are never
        // loaded here; a start failure is only printed, and true is still returned.
        if (url.contains("alipays://platformapi") || url.contains("weixin://wap/pay")) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                context2?.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return true
        } else if (url.contains("")) {
            val referer = WebUrlConfig.DEFAULT.referer
            // Releases 4.4.3 and 4.4.4 reach the page through an inline script redirect loaded
            // with the referer as base URL; other releases call loadUrl with an explicit Referer
            // header.
            if ("4.4.3" != Build.VERSION.RELEASE && "4.4.4" != Build.VERSION.RELEASE) {
                val addHeaders = HashMap<String, String>()
                addHeaders["Referer"] = referer
                view?.loadUrl(url, addHeaders)
            } else {
                val html = "<script>window.location.href=\"$url\";</script>"
                view?.loadDataWithBaseURL(referer, html, "text/html",
                    "utf-8", null)
            }
            return true
        } else if (url.contains("platformapi/startapp")) {
            try {
                // Parsed as an intent URI, marked browsable and stripped of its component, so the
                // system resolves the target by action and category, not by a named class.
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                context2?.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }
        return false
    }

    /**
     * 通知应用程序 WebView 在加载页面时遇到了 SSL 错误。Apps 可以选择覆盖此方法以处理 SSL 错误。
     */
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        Timber.i("WebViewClient onReceivedSslError desc : %s", error.toString())
        // Each button gets a listener holding the handler, so the pending SSL decision is settled
        // by the click.
        context2?.let { context ->
            AlertDialog.Builder(context).setMessage(StringResources.webview_error_ssl_cert_invalid)
                .setPositiveButton(StringResources.webview_confirm_ssl_cert_invalid, CancelClickListener(handler))
                .setNegativeButton(StringResources.webview_cancel_ssl_cert_invalid, CancelClickListener(handler)).create().apply {
                    WindowExtensions.disableAssistAndAutoFill(this)
                    show()
                }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Timber.i("WebViewClient shouldOverrideUrlLoading url : %s", url)
        return shouldOpenExternally(view, url)
    }

    /**
     * Both overloads feed the same check, so any routing change applies to both.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        Timber.i("WebViewClient shouldOverrideUrlLoading request : %s", request?.url.toString())
        return shouldOpenExternally(view, request?.url.toString())
    }

    internal class ProceedClickListener(private val handler: SslErrorHandler) : DialogInterface.OnClickListener {

        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            handler.proceed()
        }
    }

    internal class CancelClickListener(private val handler: SslErrorHandler) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            handler.cancel()
        }
    }
}
