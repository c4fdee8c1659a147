/*
 * Drives a moment's detail screen by loading the moment, then paging its comments into a
 * MomentDetailAdapter and handling every comment action the screen offers. initReplyView reads the
 * launching intent, sets up a recorder and calls loadMomentDetail, which on success calls
 * loadComments, so momentId must be set before any request is made. Text and voice comments both
 * end in postComment, and replyTypeFlag with commentId decides whether each one is a reply or a
 * top-level comment. The recorder callbacks fill audioFile, audioDuration and audioContent, and
 * uploadAudioComment reads them later. Like, diss, report and delete run through dialogs, and each
 * finished action is sent to SensorsData as a feedInteraction event.
 */
package app.moments.messagebox

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI

import app.main.common.dialog.DissTypeDialog
import app.im.common.dialog.DissDialog
import app.util.WindowExtensions
import app.call.common.AppState
import app.call.common.CallState
import app.call.common.ChannelUtil
import app.network.NetworkUtils
import app.constants.SpeechEngine
import app.constants.SpeechEngineUtils
import app.download.FileNames
import app.download.ImageUploader
import app.download.PreferenceStore
import app.download.StorageUtils
import app.upload.speech.SpeechTranscriber
import app.upload.speech.VoiceRecorder
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import app.rx.SchedulerProvider
import app.moments.MomentsFeatureFlags
import app.client.moments.R
import app.moments.adapter.MomentDetailAdapter

import me.zennerel.common.widget.RichTextView
import me.zennerel.model.data.media.Audio
import me.zennerel.model.data.moments.Moment
import me.zennerel.model.data.moments.MomentsAttitudeResult
import me.zennerel.model.data.moments.MomentsComment
import me.zennerel.model.data.moments.MomentsCommentList
import me.zennerel.model.data.moments.MomentsUser
import me.zennerel.model.exception.PwError
import me.zennerel.model.data.user.UserGender
import me.zennerel.moments.activity.MomentsDetailActivity

import org.json.JSONObject

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Every network subscription is added to disposables, which this class does not declare, and
 * screen calls go either through the typed activity or through the nullable attachedActivity.
 */
class MomentsCommentPresenter(private val activity: MomentsDetailActivity) : MomentFeedPresenter(activity) {

    /**
     * Comes from the intent extra "moments_comment_id". It is sent with every comment page request
     * and is what isTargetComment compares against.
     */
    private var targetCommentId: String? = null
    /**
     * Paging offset sent as "start". It is reset to 0 on reload and replaced by the list's end
     * value after each page arrives.
     */
    private var pageStart: Int = 0
    /**
     * Server cursor sent as "next" on non-refresh loads. A value of 0 marks the first page, and
     * that is what makes loadComments replace the list rather than append to it.
     */
    private var nextCursor: Long = 0L
    /**
     * The network-error view is shown only while this is true, and it becomes false after the
     * first moment response, success or error. Once content has been shown, a later offline
     * refresh only stops the spinner.
     */
    private var showLoadingProfile: Boolean = true
    /**
     * Copied from isShowParent on the first page of comments, so it reflects only the most recent
     * first-page load.
     */
    var showParent: Boolean = false
    /**
     * Stops loadComments from starting while a request is already in flight. It is set on
     * subscribe and cleared in onComplete and onError.
     */
    private var loadingComments: Boolean = false
    var trackSource: String = ""

    /**
     * Each of the three option dialogs is kept so that opening it again can dismiss the previous
     * instance first.
     */
    private var dissDialog: AlertDialog? = null
    private var moreDialog: AlertDialog? = null
    private var deleteDialog: AlertDialog? = null

    /**
     * Recording target, created by createAudioFile. It stays null until that method runs, so the
     * recorders and the upload depend on it having been called first.
     */
    private var audioFile: File? = null
    /**
     * Length in seconds, written by the recorder callbacks. It is zeroed on cancel, on failure or
     * when a recording is too short.
     */
    private var audioDuration: Int = 0
    /**
     * Transcribed text for the voice comment. It stays empty on the file-recorder path and when
     * recognition fails.
     */
    private var audioContent = ""
    private var voiceRecorder: SpeechTranscriber? = null
    private var fileRecorder: VoiceRecorder? = null
    /**
     * Speech engine value read from PreferenceStore, with IFLYTEK as the default. It chooses the
     * recorder created in initRecorder, the start, stop and cancel branches, and the recognition
     * fields in trackReply.
     */
    private var replyType = 0 // 语音识别类型
    /**
     * Pending delayed stop scheduled by startPlaying. At most one is kept, because each new call
     * disposes the previous one.
     */
    private var aTimer: Disposable? = null

    var moment: Moment? = null
    private var attitudeDialogFragment: DissTypeDialog? = null
    // 1: 评论动态, 2: 回复评论
    var replyTypeFlag = 1
    var momentId = ""
    /**
     * Id of the comment being replied to. It is sent only while replyTypeFlag is 2, so
     * resetReplyTarget does not need to clear it.
     */
    private var commentId = ""
    /**
     * List position taken from the intent, -1 when absent, and handed back to the caller in
     * finishWithPosition.
     */
    private var position = -1
    /**
     * The adapter receives this presenter so that its rows can call the bind and click methods
     * below.
     */
    var adapter = MomentDetailAdapter(activity, this)
    var replyUserName: String? = ""

    /**
     * The current user's gender arrives through the loadCurrentUser callback and is stored in
     * userGender.
     */
    init {
        setFeedType(5)

        loadCurrentUser {
            this.userGender = it.gender
        }
    }

    var userGender = 0

    fun initReplyView() {
        // The engine preference must be read before initRecorder, because it decides which of the
        // two recorders gets built.
        replyType = PreferenceStore.instance.getInt(attachedActivity, "", SpeechEngine.IFLYTEK.value)

        val intent = activity.intent
        momentId = intent.getStringExtra("moments_id") ?: ""
        // An empty id finishes the activity, but execution continues. loadMomentDetail then finds
        // the same empty id and returns before any request is sent.
        if (momentId.isEmpty()) {
            attachedActivity?.finish()
        }
        targetCommentId = intent.getStringExtra("moments_comment_id")
        position = intent.getIntExtra("moments_position", -1)
        trackSource = intent.getStringExtra("from") ?: ""
        // The adapter is attached to the view before any data loads, so the moment and comment
        // callbacks can fill it in place.
        activity.setUpView(adapter)

        loadMomentDetail(true)
        initRecorder()
    }

    /**
     * Only one recorder is built. IFLYTEK or ALL gets a SpeechTranscriber that also returns text,
     * and any other engine gets a plain VoiceRecorder. A transcriber action with no transcriber
     * present falls back to only resetting the animation.
     */
    private fun initRecorder() {
        if (SpeechEngineUtils.isIflytekOrAll(replyType)) {
            // The first callback stops the screen's recording UI and clears the stored duration.
            voiceRecorder = SpeechTranscriber(activity, {
                activity.stopRecordAudio()
                audioDuration = 0
            }, { text, state, length ->
                if (state == SpeechTranscriber.stoppedCode() || state == SpeechTranscriber.finishedCode()) {
                    audioContent = text
                    this.audioDuration = length
                    if (ChannelUtil.AppConfig.isSpeechEnabled()) {
                        activity.showAudioConvert(text, this.audioDuration.toString() + "\"")
                    } else {
                        activity.showAudioComment(text, this.audioDuration.toString() + "\"")
                    }
                    activity.resetAudioAnimation()

                } else if (state == SpeechTranscriber.cancelledCode()) {
                    // A cancelled recognition removes the partial file, so hasAudioFile and
                    // sendVoiceComment treat it as having no recording.
                    if (audioFile.let { it?.exists() } == true) {
                        audioFile?.delete()
                    }
                }
            }, {
                state, _, length ->
                if (state == SpeechTranscriber.startFailedCode() || state == SpeechTranscriber.fileMissingCode()) {
                    if (audioFile.let { it?.exists() } == true) {
                        audioFile?.delete()
                    }
                    activity.showToast("")
                } else if (state == SpeechTranscriber.recognizeFailedCode()) {
                    this.audioContent = ""
                    this.audioDuration = length

                    if (ChannelUtil.AppConfig.isSpeechEnabled()) {
                        activity.showAudioConvert(this.audioContent, this.audioDuration.toString() + "\"")
                    } else {
                        activity.showAudioComment(this.audioContent, this.audioDuration.toString() + "\"")
                    }

                }
                activity.resetAudioAnimation()
            }
            )
        } else {
            // This recorder is built while audioFile may still be null. recordStart hands it the
            // current file before every start.
            fileRecorder = VoiceRecorder(audioFile) { seconds ->
                var time = seconds
                // Recordings under 2 seconds are thrown away. Longer ones are capped at 60, so a
                // 75-second recording is stored as 60 and a 30-second one as 30. This path never
                // yields text.
                if (time < 2) {
                    attachedActivity?.showToast("录音时间过短")
                    audioDuration = 0
                    if (audioFile.let { it?.exists() } == true) {
                        audioFile?.delete()
                    }
                } else {
                    if (time >= 60) {
                        time = 60
                    }
                    audioContent = ""
                    audioDuration = time
                    if (ChannelUtil.AppConfig.isSpeechEnabled()) {
                        activity.showAudioConvert(audioContent, audioDuration.toString() + "\"")
                    } else {
                        activity.showAudioComment(audioContent, audioDuration.toString() + "\"")
                    }
                }

            }
        }
    }

    /**
     * 获取 moment 的详情，然后加载评论
     */
    fun loadMomentDetail(isReload: Boolean) {
        //是否需要更新底部评论列表状态
        if (isReload) {
            // The voice state is cleared only when the feature flag was off. The flag is then
            // turned off in both cases, so the skip applies to a single reload.
            if (!MomentsFeatureFlags.enabled) {
                clearVoiceState()
            }
            MomentsFeatureFlags.enabled = false
            // A reload restarts paging, and with nextCursor back at 0 the following loadComments
            // takes its first-page branch and replaces the list.
            nextCursor = 0L
            pageStart = 0
        }

        if (momentId.isEmpty()) {
            activity.finish()
            return
        }
        // When offline, nothing is requested. The error view appears only before the first
        // response, and the refresh spinner is stopped either way.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            if (showLoadingProfile) {
                activity.showNetworkError()
            }
            activity.hideRefreshing()
            return
        } else {
            activity.showContent()
            activity.showRefreshing()
        }
        val service = ApiManager.getApiService()
        service.getMoment(momentId)
                .compose(SchedulerProvider.ioToMain<Moment>())
                .subscribe(object : ApiCallback<Moment>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    // Comments are requested only after the moment arrives, so isOwnerOfMoment and
                    // the tracking calls can read moment. The same reload flag is passed on to
                    // loadComments.
                    override fun onSuccess(momentsResult: Moment) {
                        showLoadingProfile = false
                        moment = momentsResult
                        if (isReload) {
                            adapter.clearMoment()
                        }
                        adapter.setMoment(momentsResult)
                        loadComments(isReload)
                    }

                    // Failing to load the moment closes the screen instead of showing an empty
                    // detail page.
                    override fun onError(error: PwError) {
                        showLoadingProfile = false
                        activity.hideRefreshing()
                        attachedActivity?.finish()
                    }

                    override fun getTag(): String {
                        return ""
                    }
                })
    }

    /**
     * Fills a comment row's voice bar. The bar colour comes from the commenter's gender, and the
     * transcript is shown unclipped only when it is non-empty. A null audio hides both the bar and
     * the text.
     */
    fun bindVoiceComment(tv_comment_text: TextView, ll_comment_voice: LinearLayout, tv_voice_duration: TextView, user_gender: Int, audio: Audio?) {
        if (audio != null) {
            ll_comment_voice.visibility = View.VISIBLE
            if (user_gender == UserGender.MALE.value) {
                ll_comment_voice.setBackgroundResource(R.drawable.shape_audio_bar_male)
            } else {
                ll_comment_voice.setBackgroundResource(R.drawable.shape_audio_bar_female)
            }
            if ((audio.content ?: "").isEmpty()) {
                tv_comment_text.visibility = View.GONE
            } else {
                tv_comment_text.visibility = View.VISIBLE
                tv_comment_text.maxLines = Integer.MAX_VALUE
                tv_comment_text.text = audio.content
            }
            // The length is shown as the bare number, with no unit added here.
            tv_voice_duration.text = audio.length.toString()
        } else {
            ll_comment_voice.visibility = View.GONE
            tv_comment_text.visibility = View.GONE
        }
    }

    /**
     * Sets up the comment body view. For comment_type 2 with a reply subject, a parent row always
     * gets parent-style text with expand and line-limit options, even when the content is empty,
     * while a child row is hidden when empty. Every other case shows plain rich text, or hides the
     * view when the content is null or empty. After any branch, the two-argument bindRichText is
     * also called.
     */
    fun bindRichText(is_parent: Boolean, expand_all: Boolean, limited: Boolean = false, rtView: RichTextView, content: String?, comment_type: Int, replySubject: MomentsUser?, limit_line: Int) {
        if (comment_type == 2) {
            rtView.visibility = View.VISIBLE
            if (replySubject != null) {
                if (is_parent) {
                    rtView.setParentCommentText(content ?: "", replySubject, expand_all, limited, limit_line)
                } else {
                    if (content.isNullOrEmpty()) {
                        rtView.visibility = View.GONE
                    } else {
                        rtView.setCommentText(content!!, replySubject)
                    }
                }
            } else {
                if (content.isNullOrEmpty()) {
                    rtView.visibility = View.GONE
                } else {
                    rtView.setRichText(content!!)
                }
            }
        } else {
            if (content.isNullOrEmpty()) {
                rtView.visibility = View.GONE
            } else {
                rtView.visibility = View.VISIBLE
                rtView.setRichText(content!!)
            }
        }
        bindRichText(rtView, content)
    }

    /**
     * Switches input to reply mode for the given comment. From here on, both send paths attach
     * commentId instead of the privacy flag. A null comment changes nothing.
     */
    fun setReplyTarget(comment: MomentsComment?) {
        if (comment == null) {
            return
        }
        replyUserName = String.format("", if (comment.isPrivate) "" else "", comment.user?.name)
        activity.setEtHint(replyUserName ?: "")
        commentId = comment.commentId ?: ""
        val partnerId = comment.user?.userId ?: 0
        replyTypeFlag = 2

        activity.restoreInput()
        activity.updateReplyTip()
    }

    /**
     * Returns to top-level comment mode and clears the input. commentId is left as it was, but it
     * is ignored while the flag is 1.
     */
    fun resetReplyTarget() {
        replyTypeFlag = 1
        activity.setCommentHint()
        activity.clearInput()
        activity.updateReplyTip()
    }

    fun isTargetComment(id: String): Boolean {
        return id == targetCommentId
    }

    /**
     * A reply sends commentId. A top-level comment sends "secret" as 1 or 0, taken from the
     * activity's private toggle. The loading view shown here is dismissed by postComment's
     * callbacks.
     */
    fun sendTextComment(content: String) {
        val requestParams = RequestParams.obtain()
        requestParams.put("content", content)
        if (replyTypeFlag == 2) {
            requestParams.put("commentId", commentId)
        } else {
            requestParams.put("secret", if (activity.isCommentPrivate()) 1 else 0)
        }
        activity.showLoading(false)
        postComment(requestParams)
    }

    /**
     * Only the two request codes below are acted on, and each is passed back unchanged so the
     * activity's result handler can match it. Any other code, or a missing activity, does nothing.
     */
    fun requestPermission(requestCode: Int) {
        val host = attachedActivity
        if (host != null) {
            if (requestCode == 2307) {
                ActivityCompat.requestPermissions(host, arrayOf(Manifest.permission.RECORD_AUDIO), 2307)
            } else if (requestCode == 2305) {
                ActivityCompat.requestPermissions(host, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 2305)
            }
        }
    }

    /**
     * 点赞 或者 更多
     */
    fun onLikeClick(position: Int, iv_like: ImageView, tv_like_num: TextView, comment: MomentsComment?) {
        // Routes the tap by ownership. The commenter gets delete only, the moment owner viewing
        // someone else's comment gets diss and delete, and everyone else gets diss only.
        if (comment == null) {
            return
        }
        if (comment.isOwner) {
            showCommentOptionsDialog(comment, position)
        } else {
            if (isOwnerOfMoment()) {
                showMoreOptionsDialog(iv_like, tv_like_num, comment, position)
            } else {
                showDissOptions(iv_like, tv_like_num, comment)
            }
        }
    }

    private fun isOwnerOfMoment(): Boolean {
        // This is false until the moment has loaded.
        return moment?.isOwner ?: false
    }

    /**
     * for comment button, the moment diss popup
     */
    private fun showDissOptions(iv_like: ImageView, tv_like_num: TextView, comment: MomentsComment) {
        // A dialog still showing is closed before it is replaced. Item 0 opens the diss flow, and
        // any other item just closes the dialog.
        if (dissDialog != null && dissDialog?.isShowing == true) {
            dissDialog?.dismiss()
        }
        dissDialog = AlertDialog.Builder(activity).setItems(arrayOf("Diss", "取消")) {
            _, i ->
            when (i) {
                0 -> showAttitudeDialog(iv_like, tv_like_num, comment)
                else -> dissDialog?.dismiss()
            }
        }.create().also { WindowExtensions.disableAssistAndAutoFill(it) }
        dissDialog?.show()
    }

    /**
     * for more button, the moment author(me) view
     */
    private fun showMoreOptionsDialog(iv_like: ImageView, tv_like_num: TextView, comment: MomentsComment, position: Int) {
        // Any earlier instance is dismissed first. Items are 0 diss, 1 delete and 2 cancel, and
        // the position is passed on so the deleted row can be removed locally.
        if (moreDialog != null) {
            moreDialog!!.dismiss()
        }
        moreDialog = AlertDialog.Builder(activity)
                .setItems(arrayOf("Diss", "删除", "取消")) { _, i ->
                    when (i) {
                        0 -> showAttitudeDialog(iv_like, tv_like_num, comment)
                        1 -> deleteCommentAt(comment.commentId ?: "", position)
                        else -> moreDialog?.dismiss()
                    }
                }.create().also { WindowExtensions.disableAssistAndAutoFill(it) }

        moreDialog?.show()
    }

    /**
     * for more button, the moment logging user(me) view
     */
    private fun showCommentOptionsDialog(comment: MomentsComment, position: Int) {
        // Item 0 deletes, and any other item closes the dialog. A comment with no id is sent as an
        // empty string.
        if (deleteDialog != null) {
            deleteDialog!!.dismiss()
        }
        deleteDialog = AlertDialog.Builder(activity).setItems(arrayOf("删除", "取消")) { _, i ->
            when (i) {
                0 -> deleteCommentAt(comment.commentId ?: "", position)
                else -> deleteDialog?.dismiss()
            }
        }.create().also { WindowExtensions.disableAssistAndAutoFill(it) }
        deleteDialog?.show()
    }

    /**
     * Deletes on the server and then removes the row at the given position locally, without
     * reloading. The loading view starts at subscription and ends in both callbacks.
     */
    private fun deleteCommentAt(commentId: String, position: Int) {
        val service = ApiManager.getApiService()
        service.deleteMomentComment(momentId, commentId)
                .compose(SchedulerProvider.ioToMain<JSONObject>())
                .subscribe(object : ApiCallback<JSONObject>() {
                    override fun onSubscribe(disposable: Disposable) {
                        activity.showLoading(false)
                        disposables.add(disposable)
                    }

                    override fun onSuccess(jsonObject: JSONObject) {
                        attachedActivity?.dismissLoading()
                        attachedActivity?.showToast("")
                        // Voice state is cleared before the list is touched.
                        clearVoiceState()

                        adapter.commentsAdapter?.removeComment(position)
                        val listSize = adapter.commentsAdapter?.commentList?.size ?: 0
                        // When the last comment is gone, the separate top comment is cleared as
                        // well.
                        if (listSize == 0) {
                            adapter.clearTopComment()
                        }
                    }

                    override fun onError(error: PwError) {
                        attachedActivity?.dismissLoading()
                    }

                    override fun getTag(): String {
                        return ""
                    }
                })
    }

    /**
     * 加载评论数据
     */
    fun loadComments(isRefresh: Boolean) {
        // A call made while a page is loading is dropped, not queued, so rapid scroll triggers
        // cannot fetch the same page twice.
        if (loadingComments) {
            return
        }

        val params = HashMap<String, Any>()
        // A refresh leaves out the cursor, while "start" is always sent. For example, a first load
        // sends start 0, and if the reply carries next 123 and end 20, the following load sends
        // next 123 and start 20.
        if (!isRefresh) {
            params["next"] = nextCursor
        }
        params["start"] = pageStart
        if (targetCommentId != null) {
            params["commentId"] = targetCommentId!!
        }
        val service = ApiManager.getApiService()
        service.getMomentComments(momentId, params)
                .compose(SchedulerProvider.ioToMain<MomentsCommentList>())
                .subscribe(object : ApiCallback<MomentsCommentList>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                        loadingComments = true
                    }

                    override fun onComplete() {
                        loadingComments = false
                    }

                    override fun onSuccess(momentsCommentList: MomentsCommentList) {
                        activity.hideRefreshing()
                        adapter.loadMoreEnabled(momentsCommentList.hasMore)
                        // isRefresh only decides whether the adapter is reset. Whether the list is
                        // replaced or appended to depends on nextCursor.
                        if (isRefresh) {
                            adapter.reset()
                        }
                        // On the first page the list scrolls to the top and the comments are set
                        // together with the top comment. Later pages first drop the top comment's
                        // duplicate, refresh the last item, then append.
                        if (nextCursor == 0L) {
                            activity.scrollToPosition(0)
                            showParent = momentsCommentList.isShowParent
                            adapter.setComments(momentsCommentList.comments?.toMutableList(), momentsCommentList.topComment
                            )
                        } else {
                            adapter.removeTopCommentDuplicate()
                            if ((adapter.itemCount - 1) >= 0) {
                                adapter.notifyItemChanged(adapter.itemCount - 1)
                            }
                            adapter.commentsAdapter?.appendComments(momentsCommentList.comments)
                        }
                        // The cursor and offset are saved only on success, so a failed page is
                        // requested again with the same values.
                        nextCursor = momentsCommentList.next
                        pageStart = momentsCommentList.end
                    }

                    override fun onError(error: PwError) {
                        loadingComments = false
                        activity.hideRefreshing()
                    }

                    override fun getTag(): String {
                        return ""
                    }
                })
    }

    //显示对这条评论态度
    private fun showAttitudeDialog(iv_moment_like: ImageView, tv_moment_like_num: TextView, comment: MomentsComment) {
        // An attitude of 2 is what a successful reportComment sets, so a comment already dissed is
        // turned away here with a toast.
        if (comment.attitude == 2) {
            attachedActivity?.showToast("")
            return
        }
        if (attitudeDialogFragment != null && attitudeDialogFragment!!.isVisible) {
            attitudeDialogFragment!!.dismissAllowingStateLoss()
        }
        // Any visible earlier instance is dismissed before a new one is added. Reason id 1
        // together with report opens the free-text dialog, and every other choice is reported
        // straight away with no content.
        attitudeDialogFragment = DissTypeDialog.newInstance(buildDissReasons())
        attitudeDialogFragment?.setOnDissTypeChangedListener { dissId, report ->
            if (dissId == 1 && report) {
                showCustomDissDialog(iv_moment_like, tv_moment_like_num, comment)
            } else {
                reportComment(iv_moment_like, tv_moment_like_num, comment, dissId, report, null)
            }
        }
        activity.addFragment(attitudeDialogFragment, "commentFragment")
    }

    /**
     * 自定义原因
     */
    private fun showCustomDissDialog(iv_moment_like: ImageView, tv_moment_like_num: TextView, comment: MomentsComment) {
        // The listener keeps only the typed content and always reports it with reason 1 and report
        // set to true.
        val dissTypeDialog = DissDialog.create(0, null)
        dissTypeDialog.onDissClickListener = { _, content, _, _ ->
            reportComment(iv_moment_like, tv_moment_like_num, comment, 1, true, content)
        }
        attachedActivity?.addFragment(dissTypeDialog, "custom")
    }

    /**
     * @param dissId reason id
     * @param report whether to report
     * @param content report content
     */
    private fun reportComment(iv_moment_like: ImageView, tv_moment_like_num: TextView, comment: MomentsComment, dissId: Int, report: Boolean, content: String?) {
        // reportContent may be null when no custom text was given. If the comment has no id,
        // nothing is sent.
        val params = RequestParams.obtain()
        params.put("reasonId", dissId)
        params.put("report", report)
        params.put("reportContent", content)
        val body = params.buildBody()
        val service = ApiManager.getApiService()
        val targetId = comment.commentId
        if (targetId != null) {
            service.postMomentCommentDiss(this.momentId, targetId, body)
                    .compose(SchedulerProvider.ioToMain<MomentsAttitudeResult>())
                    .subscribe(object : ApiCallback<MomentsAttitudeResult>() {
                        override fun onSubscribe(disposable: Disposable) {
                            disposables.add(disposable)
                        }

                        // On success the server's like total replaces the local one, the comment
                        // is marked with attitude 2 so it cannot be dissed again, and the like
                        // icon and count colour go back to their default look.
                        override fun onSuccess(MomentsAttitudeResult: MomentsAttitudeResult) {
                            val count = MomentsAttitudeResult.likersTotal
                            showLikeCount(tv_moment_like_num, count)
                            comment.likersTotal = count
                            if (report) {
                                attachedActivity?.showToast("举报成功，我们会尽快处理")
                            }
                            comment.attitude = 2
                            iv_moment_like.setImageResource(R.drawable.moments_like_default)
                            tv_moment_like_num.setTextColor(ContextCompat.getColor(activity, R.color.zennerel_color_c4))
                            trackDiss(comment, "diss_comment", dissId, report)
                        }

                        override fun getTag(): String {
                            return ""
                        }
                    })
        }
    }

    /**
     * Only analytics follow a successful like, and the caller handles the icon and count.
     */
    fun likeComment(commentId: String, comment: MomentsComment) {
        val service = ApiManager.getApiService()
        service.postMomentCommentLike(this.momentId, commentId)
                .compose(SchedulerProvider.ioToMain<MomentsAttitudeResult>())
                .subscribe(object : ApiCallback<MomentsAttitudeResult>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    override fun onSuccess(MomentsAttitudeResult: MomentsAttitudeResult) {
                        trackDiss(comment, "like_comment", 0, false)
                    }
                })
    }

    /**
     * Sends a delete on the comment's like, and nothing else happens on success.
     */
    fun dissComment(commentId: String, comment: MomentsComment) {
        val service = ApiManager.getApiService()
        service.deleteMomentCommentLike(this.momentId, commentId)
                .compose(SchedulerProvider.ioToMain<MomentsAttitudeResult>())
                .subscribe(object : ApiCallback<MomentsAttitudeResult>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    override fun onSuccess(MomentsAttitudeResult: MomentsAttitudeResult) {
                    }
                })
    }

    /**
     * Missing user or comment ids are sent as 0 or an empty string, so every event carries the
     * same keys. Plain likes use reason 0 and report 0.
     */
    private fun trackDiss(comment: MomentsComment, operation: String, rId: Int, report: Boolean) {
        val props = JSONObject()
        props.put("feed_uid", moment?.user?.userId ?: 0)
        props.put("feed_id", this.momentId)
        props.put("comment_uid", comment.user?.userId ?: 0)
        props.put("comment_id", comment.commentId ?: "")
        props.put("operation", operation)
        props.put("operation_page", trackSource)
        props.put("diss_reasonid", rId)
        props.put("report", if (report) 1 else 0)
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("feedInteraction", props)
    }

    /**
     * A count of zero or less shows no number instead of "0".
     */
    private fun showLikeCount(view: TextView, count: Int) {
        if (count > 0) {
            view.text = count.toString()
        } else {
            view.text = ""
        }
    }


    /**
     * Shared by the text and voice paths, with the request body built once here. On success the
     * loading view is closed, the event is tracked, the input returns to its default state and the
     * new comment is added to the list. On error only the loading view is closed.
     */
    fun postComment(requestBodyBuilder: RequestParams) {
        val service = ApiManager.getApiService()
        service.postMomentComment(momentId, requestBodyBuilder.buildBody())
                .compose(SchedulerProvider.ioToMain<MomentsComment>())
                .subscribe(object : ApiCallback<MomentsComment>() {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    override fun onSuccess(comment: MomentsComment) {
                        attachedActivity?.dismissLoading()
                        trackReply(comment)

                        attachedActivity?.showToast("")
                        activity.resetToDefault()
                        adapter.addComment(comment)
                    }

                    override fun onError(error: PwError) {
                        attachedActivity?.dismissLoading()
                    }

                    override fun getTag(): String {
                        return ""
                    }
                })
    }

    /**
     * replyTypeFlag is read when the response arrives, not when the comment was sent. A voice
     * comment records IFLYTEK or ALL as iflytek, BAIDU as Baidu, and any other engine as having no
     * recognition.
     */
    private fun trackReply(comment: MomentsComment) {
        SensorsDataAPI.sharedInstance(AppState.getContext()).track("feedInteraction",
                JSONObject().apply {
                    put("feed_uid", moment?.user?.userId ?: 0)
                    put("feed_id", momentId)
                    if (replyTypeFlag == 1) {
                        put("operation", "reply")
                    } else {
                        put("operation", "reply_comment")//回复评论
                        put("comment_uid", comment.user?.userId ?: 0)
                        put("comment_id", comment.commentId ?: "")
                    }
                    if (comment.audio == null) {
                        put("reply_type", "text")
                        put("reply_text", comment.content ?: "")
                    } else {
                        put("reply_type", "voice")
                        put("voice_duration", comment.audio?.length ?: 0)
                        if (replyType == SpeechEngine.IFLYTEK.value || replyType == SpeechEngine.ALL.value) {
                            put("has_recognition", true)
                            put("recognition_type", "iflytek")
                        } else if (replyType == SpeechEngine.BAIDU.value) {
                            put("has_recognition", true)
                            put("recognition_type", "Baidu")
                        } else {
                            put("has_recognition", false)
                            put("recognition_type", "")
                        }
                        put("recognition_text", comment.audio?.content ?: "")
                    }
                    put("operation_page", trackSource)
                })
    }

    /**
     * 语音按钮点击
     */
    fun startRecord() {
        // CLOSED and BAIDU record to a file through the plain recorder, and every other engine
        // goes through the transcriber. cancelRecording and stopRecording follow the same split.
        if (replyType == SpeechEngine.CLOSED.value || replyType == SpeechEngine.BAIDU.value) {
            recordStart()
        } else {
            prepareRecording()
        }
    }

    fun cancelRecording() {
        if (replyType == SpeechEngine.CLOSED.value || replyType == SpeechEngine.BAIDU.value) {
            cancelFileRecording()
        } else {
            cancelRecordingIfAny()
        }
    }

    private fun stopRecording() {
        if (replyType == SpeechEngine.CLOSED.value || replyType == SpeechEngine.BAIDU.value) {
            stopFileRecording()
        } else {
            stopRecordingIfAny()
        }
    }

    /**
     * 发送语音评论
     */
    fun sendVoiceComment() {
        // Sending needs a recording still on disk. Cancelled, too-short or failed-to-start
        // recordings have been deleted by then.
        if (audioFile.let { it?.exists() } == true) {
            activity.showLoading(false)
            uploadAudioComment()
        } else {
            activity.showToast("")
        }
    }

    fun canRecord(): Boolean = CallState.canRecordAudio()

    fun hasAudioFile(): Boolean {
        return audioFile?.exists() == true
    }

    /**
     * 开始上传语音评论
     */
    private fun uploadAudioComment() {
        // Uploads the file first. The key it returns becomes the audio's "key" alongside the
        // transcript and length, and then the same reply-or-secret rule used for text is applied
        // before postComment.
        val observable = ImageUploader.uploadFile(audioFile?.absolutePath, 7)
        observable.compose(SchedulerProvider.ioToMain<String>())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }

                    override fun onNext(imageKey: String) {
                        val params = RequestParams.obtain()
                        val audio = JSONObject()
                        audio.put("key", imageKey)
                        audio.put("content", audioContent)
                        audio.put("length", audioDuration)
                        params.put("audio", audio)
                        if (replyTypeFlag == 2) {
                            params.put("commentId", commentId)
                        } else {
                            params.put("secret", if (activity.isCommentPrivate()) 1 else 0)
                        }
                        postComment(params)
                    }

                    // A failed upload ends the loading view shown by sendVoiceComment, and nothing
                    // is posted.
                    override fun onError(throwable: Throwable) {
                        attachedActivity?.dismissLoading()
                        attachedActivity?.showToast("语音上传失败")
                    }

                    override fun onComplete() {
                    }
                })
    }

    fun createAudioFile(): Boolean {
        // Every recording gets a fresh file in the temp directory, named from the current time in
        // milliseconds. Only an IOException returns false, so the result is true whatever
        // createNewFile itself reports.
        audioFile = File(StorageUtils.tempDir(), FileNames.audioFileName(System.currentTimeMillis().toString()))
        return try {
            audioFile?.createNewFile()
            true
        } catch (e: IOException) {
            false
        }
    }

    private fun recordStart() {
        fileRecorder?.setRecordFile(audioFile)
        fileRecorder?.start()
        activity.stopRecordAudio()
    }

    /**
     * Deletes the file and zeroes the duration, so sendVoiceComment afterwards finds no recording.
     */
    fun cancelFileRecording() {
        fileRecorder?.stop()
        audioDuration = 0
        if (audioFile.let { it?.exists() } == true) {
            audioFile?.delete()
        }
    }

    fun stopFileRecording() {
        fileRecorder?.stop()
    }

    /**
     * Removes the recording and its text and length. The audioFile reference stays, so
     * hasAudioFile becomes false and not null-based.
     */
    fun resetState() {
        if (audioFile.let { it?.exists() } == true) {
            audioFile?.delete()
        }
        audioContent = ""
        audioDuration = 0
    }

    private fun cancelRecordingIfAny() {
        audioDuration = 0
        // With no transcriber present, only the recording animation is reset.
        voiceRecorder?.cancelRecognition() ?: activity.resetAudioAnimation()
    }

    private fun stopRecordingIfAny() {
        voiceRecorder?.stopRecognition() ?: activity.resetAudioAnimation()
    }

    private fun prepareRecording() {
        // An empty path is passed when no file has been created.
        voiceRecorder?.setRecordPath(audioFile?.absolutePath ?: "")
        voiceRecorder?.startRecognition()
    }

    fun playVoiceAnimation(iv_moment_audio_amin: ImageView, tv_moment_audio_duration: TextView) {
        // Plays the current recording with the stored duration. Nothing happens before
        // createAudioFile has run.
        audioFile?.absolutePath?.let {
            playVoice(it, audioDuration, null, iv_moment_audio_amin, tv_moment_audio_duration)
        }
    }

    fun startPlaying() {
        // Any earlier pending timer is disposed, so only the latest call stops recording, 500 ms
        // later on the main thread.
        cancelPlaying()
        aTimer = Observable.timer(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    stopRecording()
                })
    }

    private fun cancelPlaying() {
        aTimer?.dispose()
        aTimer = null
    }

    /** The deleted moment's detail closes; the feed that opened it drops the row at position. */
    override fun onDeleted() = finishWithPosition()

    /**
     * Returns RESULT_OK with the position from the launching intent, -1 if it was missing, so the
     * caller can act on that row.
     */
    override fun finishWithPosition() {
        attachedActivity?.showToast("")
        val intent = Intent()
        intent.putExtra("position", position)
        attachedActivity?.setResult(Activity.RESULT_OK, intent)
        attachedActivity?.finish()
    }

    fun updateAudioLevel(level: Int) {
        // The level value is passed directly to scrollToPosition as a list position.
        activity.scrollToPosition(level)
    }
}
