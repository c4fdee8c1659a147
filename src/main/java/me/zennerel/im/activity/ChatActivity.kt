/*
 * Runs a one-to-one chat screen: it owns the message list, input bar, sticker and multi panels and
 * voice recorder, and passes nearly every user action to SingleChatPresenter. onCreate sets the
 * layout, lets the presenter read the launching intent, then runs initViews, which looks up views,
 * attaches listeners and builds the ChatPanelHelper. The presenter calls back into public methods
 * such as setupRecyclerView, updateUnreadCount, stopRefresh and clearInput. The scroll listener,
 * the input tap and the presenter all read or write presenter.autoScroll, which decides whether
 * new messages pull the list to the bottom.
 */
package me.zennerel.im.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.imageurl.BaseActivity
import app.im.chat.ChatActionListener
import app.im.chat.SubLabelAdapter
import app.im.greeting.EmptyMarker
import app.chat.session.SingleChatPresenter
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.EmojiSticker
import me.zennerel.im.widget.ChatAudioRecordView
import me.zennerel.im.widget.ChatBottomView

/**
 * Implements the bottom bar, recorder and click listener interfaces so that each callback lands
 * here and is forwarded to the presenter or the panel helper.
 */
class ChatActivity : BaseActivity(), SubLabelAdapter, ChatActionListener, ChatAudioRecordView.RecordListener, View.OnClickListener, EmptyMarker {
    /**
     * Stays null until initViews assigns it, so every use goes through a null-safe call and does
     * nothing before then.
     */
    var panelHelper: app.im.chat.ChatPanelHelper? = null
    /**
     * This field and the next are assigned only when the feature flag in initViews is on;
     * otherwise they stay null and those icons get no click listener from this class.
     */
    var modeImageView: android.widget.ImageView? = null
    var modeRedEnvelopeView: android.widget.ImageView? = null
    /**
     * Built on first access with no locking; every shown access comes from lifecycle callbacks or
     * view listeners, which run on the main thread.
     */
    val presenter: SingleChatPresenter by lazy(LazyThreadSafetyMode.NONE) { SingleChatPresenter(this) }
    /**
     * Also clears the selected state of the text/sound toggle, so the bar returns to text mode
     * along with the closed panels.
     */
    fun hideInputPanels() { panelHelper?.hideKeyboard(); panelHelper?.hidePanel(); findViewById<android.widget.ImageView>(app.im.chat.ResId.iv_mode_text_sound).isSelected = false }
    fun insertEmotion(emotion: EmojiSticker) { findViewById<me.zennerel.im.widget.EmotionEditText>(app.im.chat.ResId.et_text_input).setTextEmotion(emotion) }
    override fun onRecordStart() { presenter.startRecording() }
    /**
     * Passes the recorder view the boolean from prepareRecordFile unchanged.
     */
    override fun checkReady(): Boolean { return presenter.prepareRecordFile() }
    /**
     * Replaces whatever is on the system clipboard with plain text that has a null label.
     */
    fun copyToClipboard(text: String) { val cm = getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager; cm.setPrimaryClip(android.content.ClipData.newPlainText(null, text)) }
    /**
     * Filled again on each ACTION_DOWN by dispatchTouchEvent, so no new Rect is allocated per
     * touch.
     */
    val recyclerRect = android.graphics.Rect()
    override fun dispatchTouchEvent(event: android.view.MotionEvent): Boolean {
        // Masking drops the pointer-index bits, so only the first finger's down matches
        // ACTION_DOWN; later fingers arrive as ACTION_POINTER_DOWN and are ignored.
        when (event.action and android.view.MotionEvent.ACTION_MASK) {
            android.view.MotionEvent.ACTION_DOWN -> {
                // A touch on the message list closes the keyboard and the input panels
                val recyclerView = findViewById<RecyclerView>(app.im.chat.ResId.recycler_messages)
                recyclerView.getGlobalVisibleRect(recyclerRect)
                // Both the visible rect and rawX/rawY are in screen coordinates, so no offset is
                // needed. Panels close only when the touch is inside the message list and
                // the keyboard is up.
                if (recyclerRect.contains(event.rawX.toInt(), event.rawY.toInt()) && isKeyboardShown(this)) {
                    panelHelper?.hideKeyboard(); panelHelper?.hidePanel()
                }
            }
        }
        // The event is always passed on, so a touch that closes the panels still scrolls or taps
        // the list.
        return super.dispatchTouchEvent(event)
    }
    fun scrollToMessage(position: Int) { findViewById<RecyclerView>(app.im.chat.ResId.recycler_messages).scrollToPosition(position) }
    override fun onRedEnvelopeClick() { hideInputPanels(); presenter.openRedEnvelope() }
    /**
     * The record listener is cleared after super.finish so the recorder view no longer calls back
     * into this activity once it is finishing.
     */
    override fun finish() { super.finish(); findViewById<ChatAudioRecordView>(app.im.chat.ResId.v_audio_record)?.setOnRecordListener(null) }
    /**
     * Sends a synthetic DEL key-down to the input field, so the delete button removes text exactly
     * as a hardware backspace would.
     */
    override fun onDeleteClick() { val e = android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL); findViewById<me.zennerel.im.widget.EmotionEditText>(app.im.chat.ResId.et_text_input).onKeyDown(android.view.KeyEvent.KEYCODE_DEL, e) }
    override fun onRecordFinish() { presenter.stopRecording() }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) { super.onActivityResult(requestCode, resultCode, data); presenter.onActivityResult(requestCode, resultCode, data) }
    /**
     * Back skips the default handling and always finishes directly.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() { finish() }
    /**
     * Routes clicks by view id; a null view or an unlisted id matches no branch and is ignored.
     */
    override fun onClick(view: android.view.View?) {
        when (view?.id) {
            app.im.chat.ResId.ll_navigation -> onBackPressed()
            app.im.chat.ResId.iv_settings -> { panelHelper?.hidePanel(); panelHelper?.hideKeyboard(); presenter.openChatSetting() }
            app.im.chat.ResId.iv_mode_image -> onAlbumClick()
            app.im.chat.ResId.iv_mode_red_envelope -> onRedEnvelopeClick()
            app.im.chat.ResId.iv_mode_call -> { panelHelper?.hideKeyboard(); panelHelper?.hidePanel(); presenter.startVoiceInput() }
            // Tapping the input turns auto-scroll back on and jumps to the newest message, so the
            // list stays visible above the keyboard.
            app.im.chat.ResId.et_text_input -> { presenter.autoScroll = true; presenter.scrollToLatest() }
            // Sends the raw field text; this path matches onSendClick from the bottom view.
            app.im.chat.ResId.tv_send_text -> { val t = findViewById<me.zennerel.im.widget.EmotionEditText>(app.im.chat.ResId.et_text_input); presenter.sendInputText(t.text.toString()) }
        }
    }
    /**
     * setContentView must come before initViews because initViews calls findViewById; the
     * presenter reads the intent before any listener can fire.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: android.os.Bundle?) { super.onCreate(savedInstanceState); setContentView(app.im.chat.LayoutRes.im_activity_chat); presenter.initFromIntent(); initViews() }
    override fun onDestroy() { super.onDestroy(); presenter.destroy() }
    /**
     * Leaving the screen closes the keyboard and panels and stops any audio playback.
     */
    override fun onPause() { super.onPause(); panelHelper?.hideKeyboard(); panelHelper?.hidePanel(); presenter.stopPlayback() }
    /**
     * Forwards the result with the presenter's own permissionFrom value, so the presenter can tell
     * which feature asked for the permission.
     */
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) { presenter.onRequestPermissionsResult(this, presenter.permissionFrom, requestCode, permissions, grantResults) }
    @Suppress("DEPRECATION")
    override fun onRestoreInstanceState(savedInstanceState: android.os.Bundle) { super.onRestoreInstanceState(savedInstanceState); presenter.restoreState(savedInstanceState) }
    /**
     * The conversation is fetched again on every resume, not only on first creation.
     */
    override fun onResume() { super.onResume(); presenter.fetchConversation() }
    @Suppress("DEPRECATION")
    override fun onSaveInstanceState(outState: android.os.Bundle) { super.onSaveInstanceState(outState); presenter.saveState(outState) }
    /**
     * A null or empty time hides the subtitle; any other value shows it as the subtitle text.
     */
    fun setSignTime(time: String?) { if (time.isNullOrEmpty()) findViewById<android.widget.TextView>(app.im.chat.ResId.toolbar_sub_title).visibility = android.view.View.GONE else { findViewById<android.widget.TextView>(app.im.chat.ResId.toolbar_sub_title).visibility = android.view.View.VISIBLE; findViewById<android.widget.TextView>(app.im.chat.ResId.toolbar_sub_title).text = time } }
    fun setupRecyclerView(adapter: app.im.chat.invite.ChatAdapter?) {
        findViewById<SwipeRefreshLayout>(app.im.chat.ResId.swipe_table_layout).setColorSchemeResources(app.im.chat.ResColors.schemeColor1, app.im.chat.ResColors.schemeColor2, app.im.chat.ResColors.schemeColor3, app.im.chat.ResColors.schemeColor4)
        // Pull-to-refresh asks the presenter for older history; stopRefresh and
        // disableSwipeRefresh end or turn off the spinner afterwards.
        findViewById<SwipeRefreshLayout>(app.im.chat.ResId.swipe_table_layout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener { override fun onRefresh() { presenter.loadMoreHistory() } })
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // With stackFromEnd off, a short conversation fills from the top of the list rather than
        // sitting at the bottom.
        layoutManager.setStackFromEnd(false)
        findViewById<RecyclerView>(app.im.chat.ResId.recycler_messages).setHasFixedSize(true)
        (findViewById<RecyclerView>(app.im.chat.ResId.recycler_messages).itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        findViewById<RecyclerView>(app.im.chat.ResId.recycler_messages).setLayoutManager(layoutManager)
        findViewById<RecyclerView>(app.im.chat.ResId.recycler_messages).setAdapter(adapter)
        // Once scrolling stops, auto-scroll stays on only if the list cannot move further down. If
        // the user has scrolled up to read old messages, canScrollVertically(1) is true and
        // autoScroll becomes false.
        findViewById<RecyclerView>(app.im.chat.ResId.recycler_messages).addOnScrollListener(object : RecyclerView.OnScrollListener() { override fun onScrollStateChanged(recycler: RecyclerView, state: Int) { super.onScrollStateChanged(recycler, state); if (state == RecyclerView.SCROLL_STATE_IDLE) presenter.autoScroll = !recycler.canScrollVertically(1) } })
    }
    /**
     * Setting null empties the field, which fires the text watcher and swaps the send button back
     * to the multi icon.
     */
    fun clearInput() { findViewById<android.widget.EditText>(app.im.chat.ResId.et_text_input).setText(null) }
    fun cancelAudioRecord() { findViewById<ChatAudioRecordView>(app.im.chat.ResId.v_audio_record)?.reset() }
    fun initViews() {
        // Stickers are loaded before the bottom view's sticker listener is attached.
        app.im.chat.StickerManager.loadAll(this)
        if (app.call.common.ChannelUtil.AppConfig.isFeatureEnabled()) { modeImageView = findViewById(app.im.chat.ResId.iv_mode_image); modeImageView?.setOnClickListener(this); modeRedEnvelopeView = findViewById(app.im.chat.ResId.iv_mode_red_envelope); modeRedEnvelopeView?.setOnClickListener(this) }
        findViewById<android.widget.LinearLayout>(app.im.chat.ResId.ll_navigation).setOnClickListener(this)
        findViewById<android.widget.ImageView>(app.im.chat.ResId.iv_settings).setOnClickListener(this)
        findViewById<ChatBottomView>(app.im.chat.ResId.chat_bottom_view).setStickerActionListener(this)
        findViewById<ChatBottomView>(app.im.chat.ResId.chat_bottom_view).setMultiContentActionListener(this)
        findViewById<ChatAudioRecordView>(app.im.chat.ResId.v_audio_record).setOnRecordListener(this)
        findViewById<android.widget.ImageView>(app.im.chat.ResId.iv_mode_call).setOnClickListener(this)
        findViewById<android.widget.TextView>(app.im.chat.ResId.tv_send_text).setOnClickListener(this)
        findViewById<me.zennerel.im.widget.EmotionEditText>(app.im.chat.ResId.et_text_input).setOnClickListener(this)
        findViewById<me.zennerel.im.widget.EmotionEditText>(app.im.chat.ResId.et_text_input).addTextChangedListener(object : android.text.TextWatcher {
            // Any text shows the send button, hides the multi icon and enables send; empty text
            // reverses all three. Typing "a" shows send; deleting back to "" restores the multi
            // icon.
            override fun afterTextChanged(s: android.text.Editable) { if (s.isNotEmpty()) { findViewById<android.widget.ImageView>(app.im.chat.ResId.iv_mode_multi)?.visibility = android.view.View.GONE; findViewById<android.widget.TextView>(app.im.chat.ResId.tv_send_text)?.visibility = android.view.View.VISIBLE; findViewById<ChatBottomView>(app.im.chat.ResId.chat_bottom_view)?.enableSend() } else { findViewById<android.widget.ImageView>(app.im.chat.ResId.iv_mode_multi)?.visibility = android.view.View.VISIBLE; findViewById<android.widget.TextView>(app.im.chat.ResId.tv_send_text)?.visibility = android.view.View.GONE; findViewById<ChatBottomView>(app.im.chat.ResId.chat_bottom_view)?.disableSend() } }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // The helper is given every panel view, then built and started; panelHelper is assigned
        // only after build, so earlier null-safe calls do nothing.
        val helper = app.im.chat.ChatPanelHelper.create(this)
        helper.bindRefresh(findViewById<SwipeRefreshLayout>(app.im.chat.ResId.swipe_table_layout))
        helper.bind(findViewById<ChatBottomView>(app.im.chat.ResId.chat_bottom_view))
        helper.bindModeToggle(findViewById<android.widget.ImageView>(app.im.chat.ResId.iv_mode_text_sound))
        helper.bind(findViewById<ChatAudioRecordView>(app.im.chat.ResId.v_audio_record))
        helper.bind(findViewById<me.zennerel.im.widget.EmotionEditText>(app.im.chat.ResId.et_text_input))
        helper.bindSticker(findViewById<android.widget.ImageView>(app.im.chat.ResId.iv_mode_sticker))
        helper.bindMulti(findViewById<android.widget.ImageView>(app.im.chat.ResId.iv_mode_multi))
        helper.build()
        panelHelper = helper
        panelHelper?.start()
    }
    /**
     * The settings icon is hidden when the presenter reports that the other user is not a friend,
     * and shown otherwise.
     */
    fun updateSettingsVisibility() { if (presenter.isNotFriend()) findViewById<android.widget.ImageView>(app.im.chat.ResId.iv_settings).visibility = android.view.View.GONE else findViewById<android.widget.ImageView>(app.im.chat.ResId.iv_settings).visibility = android.view.View.VISIBLE }
    fun stopRefresh() { findViewById<SwipeRefreshLayout>(app.im.chat.ResId.swipe_table_layout).isRefreshing = false }
    fun disableSwipeRefresh() { findViewById<SwipeRefreshLayout>(app.im.chat.ResId.swipe_table_layout).isEnabled = false }
    override fun onRecordCancel() { presenter.cancelRecording() }
    /**
     * A recorder error becomes a permission request, passing the view's request code and the
     * "voice_message" tag.
     */
    override fun onRecordError(requestCode: Int) { presenter.requestPermission(requestCode, "voice_message") }
    override fun onAlbumClick() { hideInputPanels(); presenter.openAlbum() }
    override fun onSendClick() { val t = findViewById<me.zennerel.im.widget.EmotionEditText>(app.im.chat.ResId.et_text_input); presenter.sendInputText(t.text.toString()) }
    override fun onStickerSelected(sticker: BaseSticker) { presenter.sendSticker(sticker) }
    /**
     * Counts of zero or below hide the badge, 1 to 99 show the exact number, and anything larger
     * shows "99+". For example, 150 gives "99+" and 0 hides the badge.
     */
    fun updateUnreadCount(count: Long) { if (count <= 0) findViewById<android.widget.TextView>(app.im.chat.ResId.tv_unread_message).visibility = android.view.View.GONE else if (count <= 99) { findViewById<android.widget.TextView>(app.im.chat.ResId.tv_unread_message).visibility = android.view.View.VISIBLE; findViewById<android.widget.TextView>(app.im.chat.ResId.tv_unread_message).text = count.toString() } else if (count > 99) { findViewById<android.widget.TextView>(app.im.chat.ResId.tv_unread_message).visibility = android.view.View.VISIBLE; findViewById<android.widget.TextView>(app.im.chat.ResId.tv_unread_message).text = "99+" } }
    override fun hasToolbar(): Boolean { return false }
}
