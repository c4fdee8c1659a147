/*
 * Runs the moment detail screen: a swipe-refreshable comment list above a reply bar that switches
 * between typed text and a recorded voice clip. onCreate builds the MomentsCommentPresenter first,
 * then wires the input views and starts watching the keyboard. From then on, reply actions and
 * list events go to the presenter. The public methods lower down toggle the loading, error, record
 * and audio-preview views. Two flags hold the reply bar's state: textMode says which input is
 * showing, and keyboardShown comes from a window-height heuristic. AppConfig.isIneligible makes
 * text the default mode and changes how the send button is managed.
 */
package me.zennerel.moments.activity

import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.android.synthetic.main.moments_activity_detail.*

import app.imageurl.BaseActivity
import app.ui.recording.RecordingDialog
import app.util.setClickInterval
import me.zennerel.common.widget.RecordAudioView
import app.call.common.ChannelUtil.AppConfig
import app.call.common.AppState
import app.agora.AgoraEngineHolder
import app.download.CommonUtils
import me.zennerel.model.data.user.UserGender
import me.zennerel.moments.R
import app.moments.adapter.MomentDetailAdapter
import app.moments.messagebox.MomentsCommentPresenter

class MomentsDetailActivity : BaseActivity() {

    /**
     * Nullable and reached only through safe calls, so any presenter call made before onCreate
     * assigns it does nothing, and canRecord then answers false.
     */
    var presenter: MomentsCommentPresenter? = null
    /**
     * Set only by the layout listener in observeKeyboard. requestInputFocus reads it so a second
     * toggle does not close a keyboard that is already open.
     */
    private var keyboardShown = false
    /**
     * True while et_text_reply is visible. sendComment, handleSubmit, openInput and restoreInput
     * all branch on it.
     */
    private var textMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.moments_activity_detail)
        setTitle(R.string.moments_detail_title)
        // The presenter must exist before initInputViews, because the mode switch there reads
        // presenter.replyTypeFlag to decide whether the private checkbox shows.
        presenter = MomentsCommentPresenter(this)
        presenter?.initReplyView()
        initInputViews()
        observeKeyboard()
    }


    fun initInputViews(){
        // With isIneligible set, the screen starts in text mode without requesting focus, so no
        // keyboard pops up on entry. Otherwise it starts in audio mode.
        if(AppConfig.isIneligible){
           enterTextMode(false)
        }else{
           switchToAudioMode()
        }

        // Caps a typed comment at 240 characters.
        et_text_reply.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(240))
        et_text_reply.imeOptions = EditorInfo.IME_ACTION_SEND
        et_text_reply.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // A soft-keyboard action arrives with a null event, while a hardware Enter arrives
                // as separate down and up events. Accepting only null or ACTION_UP sends once per
                // press. Returning true consumes every action, including ones that do not send.
                if(event == null || event.action == KeyEvent.ACTION_UP){
                    if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED){
                        sendComment()
                    }
                }
                return true
            }

        })


        // text comment
        if(AppConfig.isIneligible){
            // Only in the isIneligible configuration does typing show or hide the send button. In
            // the other configuration, setSendEnabled controls it instead.
            et_text_reply.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    if (s.isNotEmpty()) {
                        tv_send.visibility = View.VISIBLE
                    } else {
                        tv_send.visibility = View.GONE
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }
            })
        }

        // network error
        tv_network_action.setClickInterval{
            presenter?.loadMomentDetail(true)
        }

        // input mode
        iv_voice_or_text.setClickInterval{
            // Flips between the two input modes. Opening text mode this way also requests focus,
            // so the keyboard opens.
            if(textMode){
                switchToAudioMode()
            }else{
                enterTextMode(true)
            }
        }

        // audio comment
        v_record_audio.validDuration = 3000
        v_record_audio.setIsSupportClickRecord(true)
        v_record_audio.recordButtonTip = "长按或点击录音"
        v_record_audio.setOnDialogTouchListener(object : RecordingDialog.DialogTouchListener {
            override fun onDialogTouch(ev: MotionEvent) {
                if (ev.action == MotionEvent.ACTION_UP) {
                    // rawX and rawY are screen coordinates, and getGlobalVisibleRect also gives
                    // screen coordinates, so the two can be compared directly.
                    val globalVisibleRect = Rect()
                    v_record_audio.getGlobalVisibleRect(globalVisibleRect)
                    if (globalVisibleRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                        // A finger lifted over the record view while recording is passed on as a
                        // click on that view.
                        if (v_record_audio.isRecording()) {
                            v_record_audio.performClick()
                        }
                    }
                }
            }
        })
        v_record_audio.setOnRecordListener(object : RecordAudioView.RecordListener {
            override fun onRecordStart() {
                // Voice state is cleared and the file prepared before a new recording starts.
                presenter?.clearVoiceState()
                presenter?.createAudioFile()
                presenter?.startRecord()
            }

            override fun canRecord(): Boolean {
                // Without a presenter, recording is refused.
                return presenter?.canRecord() ?: false
            }

            override fun onRecordStop() {
               // When recording stops, the presenter is told to start playing.
               presenter?.startPlaying()
            }

            override fun onRecordCancel() {
                presenter?.cancelRecording()
            }

            override fun onRequestPermission() {
                presenter?.requestPermission(2307)
            }

        })


        // Discards the recorded clip. showRecordView brings back the record button and also clears
        // the preview texts and the presenter state.
        iv_audio_delete.setClickInterval{
            presenter?.clearVoiceState()
            showRecordView()
        }
        tv_send.setClickInterval{
            sendComment()
        }
        ll_comment_audio_convert.setClickInterval{ presenter?.playVoiceAnimation(iv_audio_anim, tv_audip_duration) }

        iv_audio_anim.setImageResource(R.drawable.audio_play_animation)
        val audioAnim = iv_audio_anim?.drawable as AnimationDrawable
    }

    fun observeKeyboard(){
        val decorView = window.decorView
        // A one-element array so the anonymous listener can update it. It holds the last accepted
        // visible height, and 0 means nothing has been measured yet.
        val rect = intArrayOf(0)
        decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                decorView.getWindowVisibleDisplayFrame(r)
                val l = r.height()
                // The first layout pass only records the starting height.
                if (rect[0] == 0) {
                    rect[0] = l
                    return
                } else if (rect[0] == l) {
                    return
                } else {
                    // The threshold is 60dp converted to pixels. Example: the height goes from
                    // 1800 to 1000 px, a drop of 800, which exceeds 180 px at 3x density, so
                    // keyboardShown becomes true and 1000 becomes the new baseline. A smaller
                    // change keeps the old baseline, so later changes are still measured against
                    // it.
                    if (rect[0] - l > CommonUtils.dipToPx(AppState.getContext(), 60f)) {
                        keyboardShown = true
                        rect[0] = l
                        return
                    } else if (l - rect[0] > CommonUtils.dipToPx(AppState.getContext(), 60f)) {
                        keyboardShown = false
                        rect[0] = l
                        return
                    }
                }
            }

        })
    }


    /**
     * Entering audio mode also mutes remote audio through AgoraEngineHolder. Send is disabled
     * until showAudioComment enables it again.
     */
    private fun switchToAudioMode(){
        textMode = false
        AgoraEngineHolder.muteRemoteAudio()
        setSendEnabled(false)
        iv_voice_or_text.setImageResource(R.drawable.moments_comment_text)
        clearInput()
        et_text_reply.visibility = View.GONE
        ll_audio_comment.visibility = View.VISIBLE
        showRecordView()
        updateReplyTip()
        hideKeyboard()
        // The private checkbox shows only when replyTypeFlag is 1. A null presenter hides it.
        setPrivateVisible(presenter?.replyTypeFlag == 1)
    }


    private fun enterTextMode(requestFocus: Boolean){
        textMode = true
        setSendEnabled(true)
        iv_voice_or_text.setImageResource(R.drawable.moments_comment_audio)
        ll_audio_comment.visibility = View.GONE
        et_text_reply.visibility = View.VISIBLE
        clearInput()
        updateReplyTip()
        if(requestFocus) {
            requestInputFocus()
        }else{
            hideKeyboard()
        }
        setPrivateVisible(presenter?.replyTypeFlag == 1)
    }

    /**
     * In the isIneligible configuration, the enabled state is left alone and visibility governs
     * the send button instead.
     */
    fun setSendEnabled(enabled: Boolean){
        if(!AppConfig.isIneligible) {
            tv_send.isEnabled = enabled
        }
    }

    fun setPrivateVisible(visible: Boolean){
        cb_comment_private.visibility = if(visible) View.VISIBLE else View.GONE
    }

    fun hideKeyboard(){
        CommonUtils.hideSoftInputForView(et_text_reply, this)
        et_text_reply.clearFocus()
    }

    /**
     * openInput shows the private checkbox and restoreInput hides it; both refocus the text field
     * only in text mode.
     */
    fun openInput(){
        if(textMode){
            requestInputFocus()
        }
        setPrivateVisible(true)
    }

    fun restoreInput(){
        if(textMode){
            requestInputFocus()
        }
        setPrivateVisible(false)
    }

    /**
     * toggleSoftInput flips the keyboard rather than forcing it open, which is why this returns
     * early when keyboardShown is already true.
     */
    fun requestInputFocus(){
        if(keyboardShown) return
        CommonUtils.toggleSoftInput(this)
        et_text_reply.requestFocus()
    }

    /**
     * Text is checked after trimming. Input of only spaces shows the toast and sends nothing.
     */
    private fun sendComment(){
        if(textMode){
            val content = inputText
            if(TextUtils.isEmpty(inputText)) {
                showToast("评论内容不可为空")
                return
            }
            presenter?.sendTextComment(content)
        }else{
            presenter?.clearVoiceState()
            presenter?.sendVoiceComment()
        }
    }

    /**
     * Voice state is cleared and the presenter disposed whenever the screen leaves the foreground,
     * not only when it is destroyed.
     */
    override fun onPause() {
        presenter?.clearVoiceState()
        presenter?.dispose()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    /**
     * Every permission result goes to the presenter with the "reply_feed" tag.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        presenter?.onRequestPermissionsResult(this, "reply_feed",requestCode, permissions, grantResults)
    }

    /**
     * Runs when the list starts being dragged. An empty text draft resets the reply target to the
     * default, while a non-empty draft is kept and only the keyboard is hidden. In audio mode, a
     * reset happens only when the presenter reports no audio file; with a null presenter, nothing
     * happens.
     */
    fun handleSubmit(){
        if(textMode){
            if(TextUtils.isEmpty(inputText)){
                resetToDefault()
            }else{
                hideKeyboard()
            }
        }else{
            if(presenter?.hasAudioFile() == false){
                resetToDefault()
            }
        }
    }

    /**
     * Puts back a fixed frame in place of the play animation and resets the record view.
     */
    fun resetAudioAnimation(){
        iv_audio_anim.setImageResource(R.drawable.audio_play_frame_2)
        v_record_audio?.reset()
    }

    fun stopRecordAudio(){
        v_record_audio?.stopRecord()
    }

    fun setEtHint(tips: String){
        et_text_reply.hint = tips
    }

    /**
     * Pull-to-refresh reloads the moment detail with true. Older comments load with false when
     * scrolling stops at the end of the list.
     */
    fun setUpView(adapter: MomentDetailAdapter){
        swipe_table_layout.setColorSchemeResources(R.color.schemeColor1,R.color.schemeColor2,R.color.schemeColor3,R.color.schemeColor4)
        swipe_table_layout.setProgressBackgroundColorSchemeResource(R.color.schemeBackground)
        swipe_table_layout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                presenter?.loadMomentDetail(true)
            }
        })
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        rcv_emotion_comment.setLayoutManager(layoutManager)
        rcv_emotion_comment.adapter = adapter
        rcv_emotion_comment.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    //滑到底部自动加载
                    if(adapter.loadMoreEnabled){
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val lastCompletelyVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                        // Example: with 21 items, the last visible position must be 20 to trigger
                        // loadComments(false). This check runs only while adapter.loadMoreEnabled
                        // is true.
                        if (lastCompletelyVisibleItemPosition == adapter.itemCount - 1) {
                            presenter?.loadComments(false)
                        }
                    }
                }else if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    // The moment the user starts dragging, handleSubmit tidies up the reply bar.
                    handleSubmit()
                }
            }
        })
    }

    fun showRefreshing(){
        swipe_table_layout?.isRefreshing = true
    }

    fun hideRefreshing(){
        swipe_table_layout?.isRefreshing = false
    }

    fun clearInput(){
        et_text_reply.setText("")
    }

    /**
     * Called from showRecordView, so going back to the record button always clears the preview
     * text and the presenter state.
     */
    fun resetAudioPreview(){
        tv_audio_content.text = ""
        tv_audip_duration.text = ""
        presenter?.resetState()
    }

    fun resetToDefault(){
        // Sets replyTypeFlag back to 1, so the following mode switch shows the private checkbox
        // and hides the reply tip.
        presenter?.replyTypeFlag = 1
        if(AppConfig.isIneligible){
            enterTextMode(false)
        }else{
            switchToAudioMode()
        }
        setCommentHint()
    }

    fun setCommentHint(){
        et_text_reply.setHint(R.string.moments_comment_hint)
    }

    /**
     * Shows the recorded clip with its text and duration. The bar background depends on the
     * presenter's userGender, and send is enabled again.
     */
    fun showAudioComment(content: String, duration: String){
        v_record_audio.visibility = View.GONE
        ll_comment_audio_convert.visibility = View.VISIBLE
        if (presenter?.userGender == UserGender.MALE.value) {
            ll_comment_audio_bar.setBackgroundResource(R.drawable.shape_audio_bar_male)
        } else {
            ll_comment_audio_bar.setBackgroundResource(R.drawable.shape_audio_bar_female)
        }
        tv_audio_content.visibility = View.VISIBLE
        tv_audio_content.text = content
        tv_audip_duration.text = duration
        setSendEnabled(true)
    }

    /**
     * Unlike showAudioComment, this makes the send button visible rather than enabled, and leaves
     * the bar background unchanged.
     */
    fun showAudioConvert(content: String, duration: String){
        v_record_audio.visibility = View.GONE
        ll_comment_audio_convert.visibility = View.VISIBLE
        tv_audip_duration.text = duration
        tv_audio_content.visibility = View.VISIBLE
        tv_audio_content.text = content
        tv_send.visibility = View.VISIBLE
    }

    fun showRecordView(){
        v_record_audio.visibility = View.VISIBLE
        ll_comment_audio_convert.visibility = View.GONE
        // The send button is hidden here only in the isIneligible configuration. Otherwise it
        // stays visible and setSendEnabled governs it.
        if(AppConfig.isIneligible) {
            tv_send.visibility = View.GONE
        }
        tv_audio_content.visibility = View.GONE
        resetAudioPreview()
    }

    fun showNetworkError(){
        ll_network_error.visibility = View.VISIBLE
        ll_comment_container.visibility = View.GONE
    }

    fun showContent(){
        ll_network_error.visibility = View.GONE
        ll_comment_container.visibility = View.VISIBLE
    }

    fun scrollToPosition(position: Int){
        rcv_emotion_comment.layoutManager?.scrollToPosition(position)
    }

    fun updateReplyTip(){
        // The reply tip with the target's name shows only for replyTypeFlag 2 in audio mode.
        if(presenter?.replyTypeFlag == 2 && !textMode){
            tv_comment_reply_tip.visibility = View.VISIBLE
            tv_comment_reply_tip.text = presenter?.replyUserName
        }else{
            tv_comment_reply_tip.visibility = View.GONE
        }
    }

    val inputText: String
        get() {
            // Trimmed, so a draft of spaces only counts as empty in sendComment and handleSubmit.
            return et_text_reply.text.toString().trim()
        }

    fun isCommentPrivate(): Boolean {
        // isShown also requires every ancestor to be visible, so a checked box in a hidden bar
        // still reports the comment as not private.
        return if (cb_comment_private.isShown) {
            cb_comment_private.isChecked
        } else {
            false
        }
    }


}
