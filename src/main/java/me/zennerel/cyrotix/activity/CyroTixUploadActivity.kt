/*
 * Runs an upload screen whose mode comes from the "upload_type" extra. A WebView is built in code,
 * placed under the content frame and loaded with a URL the presenter gives after the type is set.
 * Any type other than 4 gets a text input bar that follows the soft keyboard through a global
 * layout listener and sends text to presenter.submitShare. Type 4 instead picks one image from an
 * album screen and hands it to presenter.analyzeQrCode, whose success path also ends in
 * submitShare. keyboardShown and inputHidden are shared by the layout listener, the hint click and
 * navigateUp.
 */
package me.zennerel.cyrotix.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.imageurl.BaseActivity
import app.download.CommonUtils
import app.util.setEnabledAndAlpha
import app.util.WebViewUtils
import common.media.qrcode.ImageAnalyzer
import cyrotix.presenter.CyroTixUploadPresenter
import app.core.res.R
import me.zennerel.common.activity.AlbumCompatActivity

class CyroTixUploadActivity : BaseActivity() {

    /**
     * Set only by the global layout listener; navigateUp reads it.
     */
    var keyboardShown = false
    /**
     * Set true when hideInputBar hides the bar; the hint click then shows the bar again and
     * focuses the field.
     */
    var inputHidden = false
    /**
     * Values below 3 pick the homepage title and hint, 3 and above the song ones, and only 4
     * switches to the QR image flow.
     */
    var uploadType = 1
    private var webView: WebView? = null
    /**
     * NONE does no locking, so the presenter must be reached from one thread; every use here is in
     * lifecycle or UI callbacks.
     */
    private val presenter by lazy(LazyThreadSafetyMode.NONE) {
        CyroTixUploadPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.music_see_activity_upload)
        setupUploadMode()
    }

    override fun navigateUp() {
        // While the keyboard is up, the first back or up press only closes it and a second press
        // leaves.
        if (keyboardShown) {
            hideKeyboard()
        } else {
            super.navigateUp()
        }
    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val decorView = window.peekDecorView()
        // peekDecorView gives null before the window has a decor view; then nothing is hidden.
        if (decorView != null) {
            inputMethodManager.hideSoftInputFromWindow(decorView.windowToken, 0)
        }
    }

    private fun setupListeners() {
        findViewById<FrameLayout>(R.id.fl_hint_song).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_hint_song).setOnClickListener { _ ->
            if (inputHidden) {
                findViewById<LinearLayout>(R.id.ll_input).visibility = View.VISIBLE
                findViewById<EditText>(R.id.et_text_input).requestFocus()
            }
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(findViewById(R.id.et_text_input), InputMethodManager.SHOW_FORCED)
        }
        findViewById<EditText>(R.id.et_text_input).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // IME action buttons pass a null event. For a hardware Enter (IME_NULL), both down
                // and up arrive, so only the up submits. Returning true consumes every action,
                // including ones that do not submit.
                if ((event == null || event.getAction() == KeyEvent.ACTION_UP)
                    && (actionId == EditorInfo.IME_ACTION_SEND
                            || actionId == EditorInfo.IME_NULL)) {
                    submitText()
                }
                return true
            }
        })
        findViewById<Button>(R.id.btn_submit).setOnClickListener({ submitText() })
        // Starts disabled; the text watcher enables it once the text is non-blank.
        findViewById<Button>(R.id.btn_submit).setEnabledAndAlpha(false)
        findViewById<EditText>(R.id.et_text_input).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val rect = Rect()
                findViewById<EditText>(R.id.et_text_input).getWindowVisibleDisplayFrame(rect)
                val rootViewHeight = findViewById<EditText>(R.id.et_text_input).rootView.height
                val baseline = CommonUtils.getNavigationBarHeight(this@CyroTixUploadActivity)
                // For example, a root of 2400, a visible bottom of 1500 and a navigation bar of
                // 120 give 780, so the keyboard counts as shown and the bar is lifted by 780. A
                // visible bottom of 2280 gives 0, so the keyboard counts as hidden.
                val heightDifference = rootViewHeight - rect.bottom - baseline
                // Less than 200px of covered height means the soft keyboard is hidden
                keyboardShown = if (heightDifference < 200) {
                    // hideInputBar runs before keyboardShown is reassigned, so the bar is hidden
                    // only on a shown-to-hidden change.
                    hideInputBar()
                    false
                } else {
                    setInputBottomMargin(heightDifference)
                    true
                }
            }
        })
        findViewById<EditText>(R.id.et_text_input).addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only text also keeps the button disabled.
                findViewById<Button>(R.id.btn_submit).setEnabledAndAlpha(s != null && !s.isBlank())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun submitText() {
        hideKeyboard()
        // The text is sent as typed, without trimming.
        presenter.submitShare(findViewById<EditText>(R.id.et_text_input).text.toString())
    }

    private fun setupUploadMode() {
        uploadType = intent.getIntExtra("upload_type", 1)
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // It is inserted at index 0 of fl_content, so the other children are drawn over it.
        webView = WebView(applicationContext)
        webView?.layoutParams = layoutParams
        findViewById<FrameLayout>(R.id.fl_content).addView(webView, 0)
        webView?.let { WebViewUtils.setupWithSettings(it) }
        webView?.webViewClient = WebViewClient()
        setTitle(if (uploadType < 3) R.string.title_music_see_upload_homepage else R.string.title_music_see_upload_song)
        findViewById<TextView>(R.id.tv_hint).text = getString(if (uploadType < 3) R.string.music_see_upload_homepage_hint else R.string.music_see_upload_song_list_hint)
        // Only type 4 skips the text input listeners and uses the QR hint instead.
        if (uploadType != 4) {
            setupListeners()
        } else {
            findViewById<FrameLayout>(R.id.fl_hint_qq).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_hint_qq).setOnClickListener { _ ->
                val intent = Intent(this@CyroTixUploadActivity, AlbumCompatActivity::class.java)
                intent.putExtra("choose", 1)
                intent.putExtra("max_select", 1)
                intent.putExtra("from", "music_see_QR_code_QQ")
                // 9001 is matched in onActivityResult; max_select 1 limits the pick to one image.
                this@CyroTixUploadActivity.startActivityForResult(intent, 9001)
            }
        }
        presenter.setUploadType(uploadType)
        // getTypeText is called only after setUploadType has been given this screen's type.
        webView?.loadUrl(presenter.getTypeText())
    }

    override fun onDestroy() {
        var viewGroup: ViewGroup? = null
        // The presenter is destroyed first. The WebView is then detached from its parent before it
        // is stopped, cleared and destroyed.
        presenter.destroy()
        val parent = webView?.parent
        if (parent is ViewGroup) {
            viewGroup = parent
        }
        viewGroup?.removeView(webView)
        webView?.stopLoading()
        webView?.clearHistory()
        webView?.removeAllViews()
        webView?.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK, including a cancel, is dropped with no message.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            9001 -> {
                val result = data?.getStringArrayListExtra("album_result")
                // Only the first returned path is analyzed.
                if (result != null && !result.isEmpty()) {
                    presenter.analyzeQrCode(result.first(), object : ImageAnalyzer.ImageUploadCallback {
                        override fun onAnalyzeSuccess(bitmap: Bitmap?, uploadUrl: String?) {
                            // A null URL becomes an empty string and is still submitted.
                            uploadPath(uploadUrl.orEmpty())
                        }

                        override fun onAnalyzeFailed() {
                            showAnalysisFailureMessage()
                        }
                    })
                } else {
                    // An OK result with no paths shows the result-failure toast.
                    showFailResultMessage()
                }
            }
        }
    }

    private fun uploadPath(path: String) {
        presenter.submitShare(path)
    }

    private fun showAnalysisFailureMessage() {
        showToast(R.string.music_see_upload_fail_analysis)
    }

    private fun showFailResultMessage() {
        showToast(R.string.music_see_upload_fail_result)
    }

    private fun hideInputBar() {
        // Does nothing unless the keyboard was counted as shown.
        if (keyboardShown) {
            findViewById<LinearLayout>(R.id.ll_input).visibility = View.GONE
            inputHidden = true
        }
    }

    private fun setInputBottomMargin(margin: Int) {
        findViewById<LinearLayout>(R.id.ll_input).visibility = View.VISIBLE
        // The cast requires ll_input's parent to be a RelativeLayout.
        val layoutParams = findViewById<LinearLayout>(R.id.ll_input).layoutParams as RelativeLayout.LayoutParams
        layoutParams.bottomMargin = margin
        findViewById<LinearLayout>(R.id.ll_input).layoutParams = layoutParams
        findViewById<EditText>(R.id.et_text_input).requestFocus()
    }

    fun cancelResult() {
        // Sets the result but leaves the screen open.
        setResult(Activity.RESULT_CANCELED)
    }

    fun finishWithSuccess() {
        // Shows the toast, returns OK to the caller and closes the screen.
        showToast(R.string.music_see_upload_send_success)
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
    }
}
