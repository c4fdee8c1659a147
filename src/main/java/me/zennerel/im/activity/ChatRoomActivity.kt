/*
 * Runs the view side of a chat room screen. It inflates the layout, has ChatRoomPresenter load the
 * room from the launching intent, then wires the message list, text input, audio recorder and
 * bottom panels. Lifecycle callbacks, clicks and recorder events are mostly forwarded to the
 * presenter. The presenter can drive the screen back through public methods such as
 * stopRefreshing, updateUnreadBadge, clearInput and scrollToPositionAndLoad. ChatPanelHelper is
 * built in initViews and asked to hide keyboard and panel on pause, before settings, album and red
 * envelope actions, and on taps over the message list.
 */
package me.zennerel.im.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.imageurl.BaseActivity
import app.call.common.ChannelUtil
import app.im.chat.ChatActionListener
import app.im.chat.ChatPanelHelper
import app.core.im.R
import app.im.chat.StickerManager
import app.im.chat.SubLabelAdapter
import app.im.chat.invite.MessageAdapter
import app.im.greeting.EmptyMarker
import app.chat.session.ChatRoomPresenter
import kotlinx.android.synthetic.main.im_activity_chatroom.*
import me.zennerel.im.model.BaseSticker
import me.zennerel.im.model.EmojiSticker
import me.zennerel.im.widget.ChatAudioRecordView

class ChatRoomActivity : BaseActivity(), ChatActionListener, SubLabelAdapter, ChatAudioRecordView.RecordListener,
        View.OnClickListener, EmptyMarker {
    /**
     * The presenter is built on first access, which happens in onCreate. LazyThreadSafetyMode.NONE
     * adds no locking, so first access must stay on one thread.
     */
    private val presenterLazy = lazy(LazyThreadSafetyMode.NONE) {
        ChatRoomPresenter(this)
    }

    val presenter: ChatRoomPresenter
        get() = presenterLazy.value

    /**
     * Stays null unless the feature check in initViews passes, so the ?. calls on it then do
     * nothing.
     */
    private var modeImageView: ImageView? = null

    private var modeRedEnvelopeView: ImageView? = null

    /**
     * Null until initViews runs. Every use goes through ?., so earlier calls are skipped instead
     * of throwing.
     */
    private var keyboardHelper: ChatPanelHelper? = null

    override fun navigateUp() = onBackPressed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.im_activity_chatroom)
        // The room is loaded from the intent before initViews wires any listener that calls into
        // the presenter.
        presenter.loadRoomFromIntent()
        initViews()
    }

    override fun onStickerSelected(sticker: BaseSticker) {
        presenter.sendSticker(sticker)
    }

    override fun hasToolbar(): Boolean = false

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        // Every permission result is forwarded under the "voice_message" label, whatever the
        // request code.
        presenter.onPermissionResult(this, "voice_message", requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // The presenter is released before the framework tears the activity down.
        presenter.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        keyboardHelper?.hideKeyboard()
        keyboardHelper?.hidePanel()
        // Leaving the screen also halts any audio the presenter is playing.
        presenter.stopPlayback()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // The presenter writes its own state into the same bundle, after the framework's view
        // state.
        presenter.saveState(out)
    }

    override fun onRestoreInstanceState(saved: Bundle) {
        super.onRestoreInstanceState(saved)
        presenter.restoreState(saved)
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Finishes directly instead of calling super, so the default back handling is skipped.
        finish()
    }

    fun stopRefreshing() {
        swipe_table_layout.isRefreshing = false
    }

    fun disableRefresh() {
        swipe_table_layout.isEnabled = false
    }

    fun showAlienDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.chatroom_alien)
                .setPositiveButton(R.string.confirm) { _, _ -> finish() }
                .setCancelable(false)
                .create()
                .show()
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so the recorder stops calling back into this activity.
        v_audio_record?.setOnRecordListener(null)
    }

    override fun onRecordFinish() {
        presenter.stopRecording()
    }

    fun updateUnreadBadge(counter: Long) {
        // Example: 0 or any negative value hides the badge, 42 shows "42", and 150 shows "99+".
        when {
            counter <= 0 -> tv_unread_message.visibility = View.GONE
            counter <= 99 -> {
                tv_unread_message.visibility = View.VISIBLE
                tv_unread_message.text = counter.toString()
            }
            counter > 99 -> {
                tv_unread_message.visibility = View.VISIBLE
                tv_unread_message.text = "99+"
            }
        }
    }

    fun setUpRecyclerView(adapter: MessageAdapter) {

        // Increase the colorful progress bar effect while refreshing
        swipe_table_layout.setColorSchemeResources(
                R.color.schemeColor1,
                R.color.schemeColor2,
                R.color.schemeColor3,
                R.color.schemeColor4
        )

        // swipe refresh, load more chat history data
        swipe_table_layout.setOnRefreshListener { presenter.checkHistoryLoad() }

        // layout manager
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // The list fills from the top rather than pinning content to the bottom edge.
        layoutManager.stackFromEnd = false

        recycler_messages.setHasFixedSize(true)

        // set animator
        val animator = recycler_messages.itemAnimator as SimpleItemAnimator
        // The cast assumes the default animator is a SimpleItemAnimator. Turning off change
        // animations rebinds updated rows without a cross-fade.
        animator.supportsChangeAnimations = false

        recycler_messages.setLayoutManager(layoutManager)
        recycler_messages.adapter = adapter
        recycler_messages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    // When scrolling stops, auto-scroll stays on only if the list cannot move
                    // further down, i.e. the user is at the bottom. Stopping higher up turns it
                    // off.
                    RecyclerView.SCROLL_STATE_IDLE -> // 不能向下滚动
                        presenter.setAutoScroll(!recyclerView.canScrollVertically(1))
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            }
        })
    }

    /**
     * 重置其他聊天模式
     */
    fun resetInputModes() {
        keyboardHelper?.hideKeyboard()
        keyboardHelper?.hidePanel()

        // Reset the audio and text mode to icon state
        iv_mode_text_sound.isSelected = false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_navigation -> onBackPressed()
            R.id.iv_settings -> {
                keyboardHelper?.hidePanel()
                keyboardHelper?.hideKeyboard()
                presenter.openRoomSetting()
            }
            // Tapping the input jumps to the last message and re-enables auto-scroll.
            R.id.et_text_input -> scrollToPositionAndLoad(presenter.lastIndex())
            R.id.tv_send_text -> onSendClick()
            R.id.iv_mode_image -> onAlbumClick()
            R.id.iv_mode_red_envelope -> onRedEnvelopeClick()
        }
    }

    fun insertEmoji(emotion: EmojiSticker) {
        et_text_input.setTextEmotion(emotion)
    }

    @SuppressLint("SetTextI18n")
    fun appendText(name: String) {
        // Appends the name and a trailing space to the current text with no separator before it.
        // For example, "hi" plus "Bob" gives "hiBob ".
        et_text_input?.setText(et_text_input?.text.toString() + "$name ")
        // Puts the cursor at the end. It falls back to 0 when the view or its text is null.
        et_text_input?.setSelection(et_text_input?.text?.length ?: 0)
    }

    /**
     * 滚动到消息列表的某一个位置
     */
    fun scrollToPositionAndLoad(position: Int) {
        recycler_messages.scrollToPosition(position)
        // Unlike jumpToPosition, this also turns auto-scroll back on.
        presenter.setAutoScroll(true)
    }

    fun jumpToPosition(position: Int) {
        recycler_messages.scrollToPosition(position)
    }

    fun initViews() {
        // load emotions and stickers immediately
        StickerManager.loadAll(this)

        // set listeners of two custom views
        if (ChannelUtil.AppConfig.isFeatureEnabled()) {
            // Without the feature flag these two buttons get no listener, so their ids never reach
            // onClick.
            modeImageView = findViewById<ImageView>(R.id.iv_mode_image)
            modeImageView?.setOnClickListener(this)
            modeRedEnvelopeView = findViewById<ImageView>(R.id.iv_mode_red_envelope)
            modeRedEnvelopeView?.setOnClickListener(this)
        }

        ll_navigation.setOnClickListener(this)
        iv_settings.setOnClickListener(this)
        chat_bottom_view.setStickerActionListener(this)
        chat_bottom_view.setMultiContentActionListener(this)
        v_audio_record.setOnRecordListener(this@ChatRoomActivity)
        tv_send_text.setOnClickListener(this)
        et_text_input.setOnClickListener(this)

        // set InputFilter to pass the typed text to the presenter
        et_text_input.filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
                presenter.onInputTrigger(source.toString()); null
        })

        // toggle the multi button and the send button depending on whether the input is empty
        et_text_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Any non-empty text swaps the multi button for the send button. Clearing the text
                // swaps them back.
                if (s.isNotEmpty()) {
                    iv_mode_multi?.visibility = View.GONE
                    tv_send_text?.visibility = View.VISIBLE
                    chat_bottom_view?.enableSend()
                } else {
                    iv_mode_multi?.visibility = View.VISIBLE
                    tv_send_text?.visibility = View.GONE
                    chat_bottom_view?.disableSend()
                }
            }
        })

        // Each view is registered before build() and start() are called.
        keyboardHelper = ChatPanelHelper.create(this).apply {
            bindRefresh(swipe_table_layout)
            bind(chat_bottom_view)
            bindModeToggle(iv_mode_text_sound)
            bind(v_audio_record)
            bind(et_text_input)
            bindSticker(iv_mode_sticker)
            bindMulti(iv_mode_multi)
            build()
        }
        keyboardHelper?.start()
    }

    override fun onAlbumClick() {
        resetInputModes()

        // Open photo album
        presenter.openAlbum()
    }

    override fun onRedEnvelopeClick() {
        resetInputModes()

        presenter.openRedEnvelope()
    }

    /**
     * Send message when user press 'send button'
     */
    override fun onSendClick() {
        // The raw text is passed as is, including whitespace-only input. It is not cleared here.
        presenter.sendText(et_text_input.text.toString())
    }

    /**
     * Recorder readiness is whatever the presenter's record-file creation returns.
     */
    override fun checkReady() = presenter.createRecordFile()

    override fun onRecordStart() {
        presenter.startRecording()
    }

    override fun onRecordCancel() {
        presenter.cancelRecording()
    }

    override fun onRecordError(code: Int) {
        // Recorder error codes are handed to the presenter's permission request.
        presenter.requestPermission(code)
    }

    override fun onDeleteClick() {
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
        // Simulates a backspace key press, so the input deletes the character before the cursor.
        et_text_input.onKeyDown(KeyEvent.KEYCODE_DEL, event)
    }

    /**
     * 点击空白处自动关闭键盘等
     */
    private val recyclerRect = Rect()

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // The global visible rect and the raw touch coordinates are both in screen space,
                // so they compare directly. Only ACTION_DOWN is checked.
                recycler_messages.getGlobalVisibleRect(recyclerRect)
                if (recyclerRect.contains(event.rawX.toInt(), event.rawY.toInt()) && isKeyboardShown(this)) {
                    keyboardHelper?.hideKeyboard()
                    keyboardHelper?.hidePanel()
                }
            }
        }
        // The event is always dispatched onward, so the tap still reaches the list after the
        // keyboard closes.
        return super.dispatchTouchEvent(event)
    }

    /**
     * Clears the text input
     */
    fun clearInput() {
        // Emptying the text triggers afterTextChanged, which restores the multi button and
        // disables send.
        et_text_input.setText(null)
    }

    /**
     * Cancel audio record
     */
    fun cancelVoiceRecord() {
        v_audio_record?.reset()
    }

    companion object
}
