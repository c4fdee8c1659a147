/*
 * Shows web content in a WebView that DramaPresenter drives. onCreate configures the settings,
 * clients and a JavaScript bridge before asking the presenter to load. The bridge and clients call
 * back into loadUrl2, setTitleText and reload.
 */
package me.obvenia.obvenia.activity.kt

import android.os.Bundle
import android.webkit.WebSettings
import kotlinx.android.synthetic.main.activity_drama.*
import me.obvenia.obvenia.R
import me.obvenia.obvenia.presenter.kt.DramaPresenter

class DramaActivity : BaseActivity() {

    /**
     * Built on first access without synchronisation, so it must only be touched from the main
     * thread.
     */
    val presenter by lazy(LazyThreadSafetyMode.NONE) { DramaPresenter(this) }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_drama)
        initWebSettings()
        web_view.webViewClient = DramaWebViewClient()
        web_view.webChromeClient = DramaWebChromeClient(this)
        // Page scripts reach DramaJsHandler under the global name "js_handler".
        web_view.addJavascriptInterface(DramaJsHandler(this), "js_handler")
        presenter.load()
    }

    private fun initWebSettings() {
        val webSettings = web_view.settings
        // Every load bypasses the cache, so a reload always fetches fresh content.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
    }

    override fun onDestroy() {
        // The WebView is torn down before the base class finishes destruction.
        web_view.destroy()
        super.onDestroy()
    }

    fun loadUrl2(url: String) {
        web_view.loadUrl(url)
    }

    fun setTitleText(title: String?) {
        presenter.setTitle(title)
    }

    fun reload() {
        presenter.reload()
    }

    override fun onBackPressed() {
        navigateBack()
    }

    /**
     * Back walks the WebView history first and only closes the activity when there is nothing left
     * to go back to.
     */
    override fun navigateBack() {
        if (web_view.canGoBack()) {
            web_view.goBack()
        } else {
            finish()
        }
    }
}
