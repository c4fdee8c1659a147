/*
 * Hosts a wallet web page in a WebView created in code, loads the page URL from the arguments with
 * the user id appended, and exposes a bridge named android that forwards page calls to
 * WalletActivity. When the page asks for a file, the chrome client stores its callback and opens a
 * chooser offering camera apps and an image picker. onActivityResult then hands the picked or
 * captured URIs back through that callback and clears it. Load errors hide the WebView and show an
 * error image five seconds later; onDestroyView disposes that timer and tears down the WebView.
 */
package app.wallet.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.FileProvider
import app.call.common.AppState
import app.resources.IdRes
import app.call.common.LayoutRes
import app.call.common.UserSession
import app.imageurl.BaseFragment
import app.imageurl.BaseWebViewClient
import app.imageurl.JsBridge
import app.util.WebViewUtils
import me.zennerel.common.activity.WalletActivity
import me.zennerel.common.activity.WebViewActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import java.io.File
import java.util.concurrent.TimeUnit
import timber.log.Timber

class WalletWebFragment : BaseFragment() {

    companion object {
        /**
         * The url may be null; onActivityCreated then shows the network-error image instead of
         * loading a page.
         */
        fun newInstance(url: String?): WalletWebFragment {
            val fragment = WalletWebFragment()
            val bundle = Bundle()
            bundle.putString("url", url)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var webView: WebView? = null
    /**
     * Holds the pending file-chooser callback from onShowFileChooser until onActivityResult
     * answers it; it is null when no request is open.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * URI of the file a camera app is asked to write to; it becomes the result when the returned
     * intent carries no data.
     */
    private var cameraImageUri: Uri? = null

    private val compositeDisposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutRes.common_fragment_wallet_web, container, false)
        val rootView = v.findViewById<FrameLayout>(IdRes.fl_content)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView = WebView(AppState.getContext())
        webView?.setLayoutParams(params)

        // Index 0 draws the WebView beneath the frame's other children, such as the error image
        // that is shown on failure.
        rootView.addView(webView, 0)

        return v
    }

    @SuppressLint("AddJavascriptInterface")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = this.activity as? WalletActivity
        webView?.let {
            // Without a WalletActivity host this returns from onActivityCreated itself, so no URL
            // is loaded either.
            if (activity == null) return
            it.addJavascriptInterface(WalletJsBridge(activity), "android")
        }
        val url = arguments?.getString("url")
        if (url.isNullOrEmpty()) {
            val iv = view?.findViewById<ImageView>(IdRes.iv_network_error)
            iv?.visibility = View.VISIBLE
        } else {
            // For example, a url ending in /wallet with user id 42 becomes /wallet?uid=42.
            val finalUrl = url + "?uid=" + UserSession.userId
            Timber.d("" + finalUrl)
            webView?.loadUrl(finalUrl)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 9004 is the request code that openImageChooser passes to startActivityForResult.
        if (requestCode == 9004) {
            if (resultCode == Activity.RESULT_OK) {
                // The early return skips the reset below, which does no harm because the callback
                // is already null.
                if (filePathCallback == null) {
                    return
                }
                val results = ArrayList<Uri>()
                // An intent with neither data nor clip data is treated as a camera capture, so
                // cameraImageUri is the only result; it is skipped if null.
                if (data == null || data.data == null && data.clipData == null) {
                    cameraImageUri?.let { results.add(it) }
                } else {
                    val dataString = data.dataString
                    val clipData = data.clipData
                    // Clip items from a multiple selection are appended first, then the single
                    // data string if present.
                    clipData?.let {
                        (0 until clipData.itemCount).forEach { i ->
                            val item = clipData.getItemAt(i)
                            results.add(item.uri)
                        }
                    }
                    if (dataString != null) {
                        results.add(Uri.parse(dataString))
                    }
                }
                filePathCallback?.onReceiveValue(results.toTypedArray())
            } else {
                // A cancelled or failed pick still answers the callback, with null.
                filePathCallback?.onReceiveValue(null)
            }
            // Clearing the callback after every result for this request lets the next
            // onShowFileChooser start fresh.
            filePathCallback = null
        }
    }

    override fun onDestroyView() {
        // Disposing first means a pending error timer cannot fire after the view is torn down.
        compositeDisposable.dispose()
        val parent = webView?.parent as? ViewGroup
        // The WebView is detached from its parent, then loading is stopped and it is destroyed,
        // before the base class tears down the view.
        parent?.removeView(webView)
        webView?.stopLoading()
        webView?.clearHistory()
        webView?.removeAllViews()
        webView?.destroy()
        super.onDestroyView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView?.let {
            // Settings and clients are applied here, after onCreateView has built the WebView and
            // before onActivityCreated calls loadUrl.
            WebViewUtils.setupWithSettings(it)
        }
        webView?.webViewClient = WalletWebViewClient()
        webView?.webChromeClient = FileChooserChromeClient()
    }

    // Offers the installed camera apps next to an image picker
    private fun openImageChooser() {
        val externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        if (!externalStoragePublicDirectory.exists()) {
            externalStoragePublicDirectory.mkdirs()
        }
        cameraImageUri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", File(externalStoragePublicDirectory, "IMG_" + System.currentTimeMillis() + ".jpg"))

        var intentList: MutableList<Intent> = ArrayList()
        val captureIntent = Intent("android.media.action.IMAGE_CAPTURE")
        context?.packageManager?.let { packageManager ->
            val resInfo: List<ResolveInfo>? = packageManager.queryIntentActivities(captureIntent, 0)
            resInfo?.let {
                for (resolveInfo in resInfo) {
                    val packageName = resolveInfo.activityInfo.packageName
                    val intentt = Intent(captureIntent)
                    intentt.component = ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
                    intentt.setPackage(packageName)
                    intentt.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                    intentList.add(intentt)
                }
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                val chooser = Intent.createChooser(intent, "Image Chooser")
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())
                startActivityForResult(chooser, 9004)
            }
        }
    }

    private inner class FileChooserChromeClient : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
            // A still-pending earlier request is answered with null before it is replaced, so only
            // one callback is held at a time.
            if (filePathCallback != null) {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
            filePathCallback = callback
            openImageChooser()
            // Returning true tells the WebView that the result will be delivered through the
            // callback.
            return true
        }
    }

    private inner class WalletWebViewClient : BaseWebViewClient() {
        /**
         * Gives the base client this fragment's context, which is null while the fragment is
         * detached.
         */
        override val context2: Context?
            get() = this@WalletWebFragment.context

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // The WebView is hidden at once, and the error image appears only after a five-second
            // timer delivered on the main thread; the subscription is tracked so that
            // onDestroyView can cancel it.
            webView?.visibility = View.GONE
            compositeDisposable.add(Observable.timer(5, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<Long> {
                        val iv = this@WalletWebFragment.view?.findViewById<ImageView>(IdRes.iv_network_error)
                        iv?.visibility = View.VISIBLE
                    }))
        }
    }

    private inner class WalletJsBridge(activity: WalletActivity) : JsBridge<WalletActivity>(activity) {
        override fun onOpenNewWebView(url: String) {
            // Pages opened from the bridge get the same uid suffix and open in WebViewActivity;
            // nothing starts if the bridge's activity is null.
            val finalUrl = url + "?uid=" + UserSession.userId
            val act = activity
            val intent = Intent(act, WebViewActivity::class.java)
            intent.putExtra("url", finalUrl)
            act?.startActivity(intent)
        }

        @JavascriptInterface
        override fun syncWallet(type: Int, value: Int) {
            val act = activity
            act?.syncWallet(type)
        }
    }

}
