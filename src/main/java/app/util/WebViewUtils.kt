/*
 * Applies one fixed set of WebSettings to a WebView before it loads a page. Each call overwrites
 * these settings on the given view, so it should run before the first load.
 */
package app.util

import android.annotation.SuppressLint
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * The settings every H5 page of the app runs with: JavaScript and DOM storage on, pages fitted to
 * the screen, no zoom, and mixed content allowed (payment pages load http parts).
 */
object WebViewUtils {

    /**
     * Lint flags enabling JavaScript; the annotation silences that warning for this method.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @JvmStatic
    fun setupWithSettings(webView: WebView) {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Turns on the WebView's database storage API alongside DOM storage.
        settings.databaseEnabled = true
        // Together with overview mode, the page is laid out at its own viewport width and then
        // zoomed out to fit the screen.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Zoom is off for both gestures and on-screen controls.
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Pages cannot read local files through file URLs.
        settings.allowFileAccess = false
        // mixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }
}
