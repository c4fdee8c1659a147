/*
 * Hosts a WebView built in code and loads a URL taken from the "url" extra, or else from the
 * intent data path. Page events go to three inner handlers: ErrorWebViewClient sends load failures
 * to showErrorPage, ProgressChromeClient drives loading_progress and opens an image chooser for
 * file inputs, and DownloadHandler hands downloads to an ACTION_VIEW intent. Page script reaches
 * the activity through JsBridge, registered as "android", which starts other screens or forwards
 * payment, sharing and wallet work to WebViewPresenter. The activity callbacks and these handlers
 * share the hasError, savedProgress, fileCallback, cameraImageUri and finishOnBack fields.
 */
package me.zennerel.common.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.content.FileProvider

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.io.File
import java.util.concurrent.TimeUnit

import app.kit.base.presenter.WebViewPresenter
import app.util.WebViewUtils
import app.util.randomElement
import app.service.ServiceRegistry
import app.kit.base.share.ShareDialogFragment
import app.imageurl.BaseActivity
import app.imageurl.JsBridge as BaseJsBridge
import app.imageurl.BaseWebViewClient
import app.kit.common.R
import app.call.common.AppState
import app.profile.ProfileAccessTracker
import app.net.api.WebUrlConfig
import app.constants.ShareChannel

import kotlinx.android.synthetic.main.common_activity_webview.*
import timber.log.Timber

import me.zennerel.model.data.recharge.PayType

class WebViewActivity : BaseActivity() {

    /**
     * Created in onCreate and torn down in onDestroy; every use is null-safe because the view can
     * be absent.
     */
    private var webView: WebView? = null
    /**
     * Progress value captured when an error is shown; it is the starting point for the first ticks
     * of startLoadingTimer.
     */
    private var savedProgress = 0
    /**
     * Once true, onProgressChanged stops touching the progress bar, so the error timer alone
     * drives it.
     */
    private var hasError = false
    /**
     * Read from the "menu" extra; the value 16 is the only one that adds the feedback menu.
     */
    private var menuType = 0
    /**
     * Set from the page through onBackPressed2; when true, back closes the activity instead of
     * walking WebView history.
     */
    private var finishOnBack = false
    /**
     * Pending answer for a page file input; it is answered and cleared in onActivityResult for
     * request 9004, or answered with null when a newer request replaces it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Target file that camera apps write into; it is used as the result when the chooser returns
     * no data.
     */
    private var cameraImageUri: Uri? = null
    private val presenter by lazy(LazyThreadSafetyMode.NONE) { WebViewPresenter(this) }

    /**
     * Calls the page's shareResult function; KitKat and later use evaluateJavascript with an
     * ignored callback, older versions load a javascript: URL.
     */
    private fun notifyShareResult(result: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView?.evaluateJavascript("shareResult($result)", ValueCallback<String> { })
        } else {
            webView?.loadUrl("javascript:shareResult($result)")
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only the chooser request from openImageChooser is handled here.
        if (requestCode == 9004) {
            if (resultCode == Activity.RESULT_OK) {
                // With no pending callback there is nobody to answer, so the method returns before
                // building results.
                fileCallback ?: return
                val results = ArrayList<Uri>()
                // Since && binds tighter than ||, this reads as no intent, or an intent with
                // neither data nor clipData, which is what a camera capture into EXTRA_OUTPUT
                // returns.
                if (intent == null || intent.data == null && intent.clipData == null) {
                    //判断是否是拍摄的照片
                    cameraImageUri?.let { results.add(it) }
                } else {
                    val dataString = intent.dataString
                    val clipData = intent.clipData
                    // Multi-select results arrive as clip items, and the single data URI is
                    // appended after them, so both can appear in one result.
                    if (clipData != null) {
                        for (i in 0 until clipData.itemCount) {
                            val item = clipData.getItemAt(i)
                            results.add(item.uri)
                        }
                    }

                    if (dataString != null) {
                        results.add(Uri.parse(dataString))
                    }
                }

                fileCallback?.onReceiveValue(results.toTypedArray())
            } else {
                // A cancel still has to answer with null, or the page's file input would stay
                // waiting.
                fileCallback?.onReceiveValue(null)
            }
            fileCallback = null
        }
    }

    override fun onBackPressed() {
        navigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.common_activity_webview)
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The application context is used, so the view holds no reference to this activity.
        webView = WebView(applicationContext)
        webView?.layoutParams = lp
        // Index 0 puts the WebView first in fl_content, drawn beneath the container's other
        // children.
        fl_content.addView(webView, 0)
        initWebView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (menuType == 16) {
            menuInflater.inflate(R.menu.feedback, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        presenter.release()
        // The view is detached from its parent and stopped before destroy, and destroy runs before
        // super.onDestroy.
        val parent = (webView?.parent as? ViewGroup)
        parent?.removeView(webView)
        webView?.stopLoading()
        webView?.clearHistory()
        webView?.removeAllViews()
        webView?.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_feedback) {
            presenter.openFeedback()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results are forwarded under the "contact_us" tag, and super is not called.
        presenter.onPermissionResult(this, "contact_us", requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState(outState)
    }

    override fun navigateUp() {
        // Example: with finishOnBack false and two pages of history, back goes to the previous
        // page; on the first page it finishes.
        if (finishOnBack) {
            finish()
        } else {
            webView?.let {
                if (it.canGoBack()) {
                    it.goBack()
                } else {
                    finish()
                }
            } ?: finish()
        }
    }

    // Advances the progress bar for up to 10 seconds, then shows the network error image
    private fun startLoadingTimer() {
        // interval plus take(20) emits ticks 0 to 19, one every 500 ms. With savedProgress 30,
        // tick 12 gives 30 + 60 = 90, tick 13 gives 70 + 2 = 72, tick 18 gives 82, and tick 19
        // hides the bar and shows the error image.
        presenter.addDisposable(Observable.interval(500, TimeUnit.MILLISECONDS).take(20)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { aLong ->
                    if (aLong >= 19) {
                        loading_progress?.visibility = View.GONE
                        iv_network_error?.visibility = View.VISIBLE
                    } else if (aLong > 12) {
                        loading_progress?.progress = (70 + (aLong - 12) * 2).toInt()
                    } else {
                        loading_progress?.progress = savedProgress + aLong.toInt() * 5
                    }
                })
    }

    /**
     * The "url" extra wins; otherwise the data path minus its first character is used, so a path
     * of "/page.html" yields "page.html". Null when neither source exists.
     */
    private fun getUrlFromIntent(): String? {
        val intent = intent
        var url = intent.getStringExtra("url")
        if (url.isNullOrEmpty()) {
            val data = intent.data
            data?.path?.let { if (it.isNotEmpty()) url = it.substring(1) }
        }
        return url
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun initWebView() {
        val title = intent.getStringExtra("title")
        menuType = intent.getIntExtra("menu", 0)
        setTitle(title)
        // Settings are applied before the clients, the bridge and the download listener are
        // attached, and all of them before the first loadUrl.
        webView?.let {
            WebViewUtils.setupWithSettings(it)
        }
        webView?.webViewClient = ErrorWebViewClient()
        webView?.webChromeClient = ProgressChromeClient()
        // Page script reaches the bridge methods as window.android.
        webView?.addJavascriptInterface(JsBridge(this), "android")
        webView?.setDownloadListener(DownloadHandler())
        presenter.initialize()
        getUrlFromIntent()?.let {
            if (it.isNotEmpty()) {
                Timber.d("" + it)
                webView?.loadUrl(it)
            }
        }
    }

    /**
     * The channel picked in the dialog comes back through onChannelSelected.
     */
    fun showShareDialog() {
        addFragment(ShareDialogFragment.newInstance(), "share_dialog")
    }

    private fun openImageChooser() {
        // The photo target is a timestamped file in the public Pictures directory, exposed through
        // the "$packageName.provider" FileProvider authority.
        val externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!externalDir.exists()) {
            externalDir.mkdirs();
        }
        cameraImageUri = FileProvider.getUriForFile(this, "$packageName.provider", File(externalDir, "IMG_" + System.currentTimeMillis() + ".jpg"));
        val cameraIntents = ArrayList<Intent>()
        val captureIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        val packageManager = packageManager;
        val listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit capture intent is built for each camera activity found, each told to write
        // to cameraImageUri.
        for (res in listCam) {
            val packageName = res.activityInfo.packageName;
            val intent = Intent(captureIntent);
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name);
            intent.`package` = packageName;
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            cameraIntents.add(intent);
        }
        val gallerylntent = Intent(Intent.ACTION_GET_CONTENT);
        gallerylntent.addCategory(Intent.CATEGORY_OPENABLE);
        gallerylntent.type = "image/*";
        // The gallery picker is the chooser's main target, and the camera intents are offered next
        // to it through EXTRA_INITIAL_INTENTS.
        val chooserIntent = Intent.createChooser(gallerylntent, "Image Chooser");
        val array = cameraIntents.toTypedArray()
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, array);
        startActivityForResult(chooserIntent, 9004);
    }

    private fun showErrorPage(errorCode: Int) {
        // On host lookup, timeout or connect failures switch to another base URL
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_CONNECT) {
            // A random entry from AppState.keys becomes the base URL for later loads; the failed
            // page is not reloaded here.
            if (!AppState.keys.isNullOrEmpty()) {
                WebUrlConfig.WEB_BASE_URL = AppState.keys.randomElement()
            }
        }
        // The WebView is hidden and hasError is set before the timer starts, so progress events
        // stop competing with it.
        webView?.visibility = View.GONE
        hasError = true
        savedProgress = loading_progress?.progress ?: 0
        startLoadingTimer()
    }

    fun onChannelSelected(channel: ShareChannel) {
        presenter.share(channel)
    }

    private inner class ErrorWebViewClient : BaseWebViewClient() {

        /**
         * Gives the base client this activity as its context.
         */
        override val context2: Context?
            get() = this@WebViewActivity

        override fun onPageFinished(view: WebView, url: String) {
            setTitle(view.title ?: "")
            super.onPageFinished(view, url)
        }

        /**
         * This is the older, pre-M error callback, and every failure it reports shows the error
         * page.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            showErrorPage(errorCode)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            Timber.i("WebViewClient onReceivedError failurl : %s, code : %d, desc : %s", request.url.toString(), error.errorCode, error.description)
            // Only main-frame failures show the error page; failed subresources are just logged.
            if (request.isForMainFrame) showErrorPage(error.errorCode)
        }
    }

    private inner class ProgressChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (!hasError) {
                // Reaching 100 hides the bar instead of filling it.
                if (newProgress == 100) {
                    loading_progress?.visibility = View.GONE
                } else {
                    loading_progress?.progress = newProgress
                }
            }
            super.onProgressChanged(view, newProgress)
        }

        override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            // A request that is still pending is answered with null first, so each callback the
            // WebView hands over gets an answer.
            if (fileCallback != null) {
                fileCallback?.onReceiveValue(null)
                fileCallback = null
            }
            fileCallback = callback
            openImageChooser()
            // Returning true tells the WebView the chooser is handled and the callback will be
            // answered later; fileChooserParams is ignored, so the chooser always offers images.
            return true
        }

    }

    private inner class DownloadHandler : DownloadListener {

        override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
            // Downloads are handed to whatever app views the URL, and when none exists the failure
            // is swallowed.
            try {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            } catch (ex: android.content.ActivityNotFoundException) {
                //do nothing
            }
        }
    }

    private inner class JsBridge(globalWebViewActivity: WebViewActivity) : BaseJsBridge<WebViewActivity>(globalWebViewActivity) {

        override fun onOpenNewWebView(url: String) {
            runOnActivity {
                val intent = Intent(it, WebViewActivity::class.java)
                intent.putExtra("url", url)
                it.startActivity(intent)
            }
        }

        override fun onAnonyCall() {
            runOnActivity {
                ServiceRegistry.callService?.openCallPage(this@WebViewActivity)
            }
        }

        override fun onWallet() {
            runOnActivity {
                it.startActivity(Intent(it, WalletActivity::class.java))
            }
        }

        @JavascriptInterface
        override fun closeAccount() {
            // The presenter's timer is cancelled before the activity closes.
            presenter.cancelTimer()
            activity?.finish()
        }

        @JavascriptInterface
        override fun doRecharge(payInfo: String?, payType: Int) {
            // A null or empty payInfo is ignored, as is any payType other than the Alipay and
            // WeChat values.
            if (!payInfo.isNullOrEmpty()) {
                when {
                    payType == PayType.ALIPAY.value -> presenter.payByAlipay(payInfo)
                    payType == PayType.WECHAT.value -> presenter.payByWechat(payInfo)
                }
            }
        }

        @JavascriptInterface
        override fun syncWallet(type: Int, retry: Int) {
            presenter.syncWallet(type)
        }

        override fun onGoLive(liveId: String, url: String?, inviteMode: Int) {
            presenter.goLive(liveId, url, inviteMode)
        }

        override fun onUserPage(uid: Int, from: String?, position: Int) {
            runOnActivity {
                val tracker = ProfileAccessTracker.withActivity(it)
                tracker.setTuid(uid)
                tracker.setFrom(from)
                tracker.setPosition(position)
                tracker.launch()
            }
        }

        override fun onShareProperty(property: String, name: Int) {
            presenter.shareProperty(property, name)
        }

        override fun onBackPressed2(backIsWeb: Boolean) {
            // Lets the page decide whether back leaves the screen or goes back through its
            // history.
            finishOnBack = backIsWeb
        }

    }

    companion object
}
