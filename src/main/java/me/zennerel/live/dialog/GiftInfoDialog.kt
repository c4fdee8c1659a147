/*
 * Shows a web page in a dialog. create puts the url and the live id into the arguments.
 * onCreateView builds the WebView in code with AppState.context and puts it into fl_content.
 * onViewCreated configures it and loads the page, switching to the error tip when the main frame
 * fails. onDestroyView detaches and destroys the WebView, so each view lifetime has its own
 * instance.
 */
package me.zennerel.live.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.call.common.AppState
import app.imageurl.BaseDialogFragment
import app.live.R
import app.util.WebViewUtils

/**
 * The page that describes a gift (the gift panel's info entry), shown over the room. The page
 * url comes first; the second argument is the live id, handed to the page as its query.
 */
class GiftInfoDialog : BaseDialogFragment() {

    private var webView: WebView? = null
    private var errorTipsView: FrameLayout? = null

    companion object {
        fun create(url: String?, liveId: String?): GiftInfoDialog {
            val dialog = GiftInfoDialog()
            dialog.arguments = Bundle().apply {
                putString("url", url)
                putString("liveId", liveId)
            }
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the dialog theme before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.live_dialog_guest_billboard, container, false)
        errorTipsView = view.findViewById(R.id.fl_error_tips)
        // Added at index 0, so it sits below any other children of fl_content.
        webView = WebView(AppState.context).also {
            view.findViewById<FrameLayout>(R.id.fl_content).addView(it, 0,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Sized in onStart, once the dialog window exists: 82% of the screen width and 60% of its
        // height. A 1080x1920 screen gives 885x1152.
        dialog?.window?.setLayout((resources.displayMetrics.widthPixels * 0.82).toInt(),
                (resources.displayMetrics.heightPixels * 0.6).toInt())
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val url = arguments?.getString("url")
        val liveId = arguments?.getString("liveId")
        webView?.let { WebViewUtils.setupWithSettings(it) }
        webView?.webChromeClient = WebChromeClient()
        webView?.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only failures of the page itself switch views. A failing image or script leaves
                // the page shown.
                if (request?.isForMainFrame != true) return
                errorTipsView?.visibility = View.VISIBLE
                webView?.visibility = View.GONE
            }
        }
        if (!url.isNullOrEmpty()) {
            // The live id is appended as a query parameter: "page" becomes "page?liveId=7" and
            // "page?a=1" becomes "page?a=1&liveId=7". A null or empty url loads nothing, and an
            // empty live id loads the url unchanged.
            val separator = if (url.contains("?")) "&" else "?"
            webView?.loadUrl(if (liveId.isNullOrEmpty()) url else "$url${separator}liveId=$liveId")
        }
    }

    override fun onDestroyView() {
        (webView?.parent as? ViewGroup)?.removeView(webView)
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }
}
