/*
 * Backs the screen where a moment's topic title is chosen or typed. readIntentExtras must run
 * first: it reads the caller's mode, topic id and text, shows that text (or the default topic when
 * none was passed) and loads the topic list into the adapter. Picking a listed topic stores its id
 * and text. submitTopic then either returns the title to the caller (from == 1) or opens the post
 * screen with it, and it attaches the id only while the text still matches the picked topic.
 */
package app.moments.messagebox

import android.app.Activity
import android.content.Intent
import androidx.annotation.MenuRes
import app.call.common.AppState
import app.imageurl.BasePresenter
import app.moments.MomentsSettings
import app.moments.R
import app.moments.delivery.TopicAdapter
import app.net.api.ApiManager
import app.net.observer.ResultObserver
import app.rx.SchedulerProvider
import app.util.orDefault
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.model.data.moments.MomentsTopicList
import me.zennerel.model.exception.PwError
import me.zennerel.moments.activity.MomentsEditTopicActivity
import me.zennerel.moments.activity.MomentsPostActivity
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * 情绪标题编辑 Presenter
 */
class MomentsTopicEditPresenter(activity: MomentsEditTopicActivity) : BasePresenter<MomentsEditTopicActivity>(activity) {
    /**
     * A value of 1 means the screen was opened to return a result; any other value means it
     * continues to the post screen.
     */
    private var from: Int = -1
    private var originalTopic = ""
    /**
     * The topic passed in by the caller, kept unchanged so submitTopic can tell whether the user
     * changed it.
     */
    private var initialTopic = ""
    private var topicId: Int = -1
    var topicsAdapter: TopicAdapter
    private var anonymous = false
    private val defaultTopic = MomentsSettings.defaultTopic

    init {
        // A tapped topic replaces both the id and the text, which keeps the id tied to the text it
        // came from.
        this.topicsAdapter = TopicAdapter(this.activity!!) { topic ->
            topicId = topic.topicId
            originalTopic = topic.content.orDefault()
            this.activity?.initTopic(originalTopic)
        }
    }

    private fun loadTopics() {
        ApiManager.getApiService()
                .getMomentTopics()
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ResultObserver<MomentsTopicList>() {
                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }

                    override fun onSuccess(model: MomentsTopicList) {
                        topicsAdapter.setData(model.topics)
                    }

                    // Failures are ignored, and the adapter keeps whatever topics it already had.
                    override fun onError(error: PwError) {

                    }
                })
    }

    fun refreshTopics() {
        loadTopics()
    }

    fun submitTopic(topic: String?) {
        val pattern = Pattern.compile("[\\s+\t\r\n]+")
        val trimmedTopic = topic?.trim() ?: ""
        // A title made only of whitespace counts as empty
        val newTopic = pattern.matcher(trimmedTopic).replaceAll("")
        if (newTopic.isNullOrEmpty()) {
            activity?.showToast("情绪标题不可为空")
            return
        }
        if (from == 1) {
            val intent = Intent()
            intent.putExtra("topic_content", topic)
            // Typing over a picked topic drops its id, so the result carries only the free text.
            if (topicId != -1 && originalTopic == topic) {
                intent.putExtra("topic_id", topicId)
            }
            // For example, if the caller passed an empty topic and the user submits the default
            // topic, the submitted text differs from the empty initial value and the result is
            // RESULT_OK.
            if (topic == initialTopic) {
                activity?.setResult(Activity.RESULT_CANCELED, intent)
            } else {
                activity?.setResult(Activity.RESULT_OK, intent)
            }
            activity?.finish()
        } else {
            val activity = activity
            if (activity != null) {
                val intent = Intent()
                intent.putExtra("topic_content", topic)
                if (topicId != -1 && originalTopic == topic) {
                    intent.putExtra("topic_id", topicId)
                }
                intent.setClass(activity, MomentsPostActivity::class.java)
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }

    fun readIntentExtras() {
        val intent = activity?.intent
        from = intent?.getIntExtra("from", -1) ?: -1
        topicId = intent?.getIntExtra("topic_id", -1) ?: -1
        originalTopic = intent?.getStringExtra("topic_content") ?: ""
        initialTopic = originalTopic
        // With no topic passed, the field starts with the default text while initialTopic stays
        // empty.
        if (initialTopic.isNullOrEmpty()) {
            originalTopic = defaultTopic
        }
        activity?.initTopic(originalTopic)
        activity?.setSelectedLabelsAdapter(topicsAdapter)
        loadTopics()
    }

    fun filterTopics(text: String) {
        topicsAdapter.selectTopic(text)
    }

    fun trackTopicClick(text: String?) {
        // In result mode no event is sent.
        if (from == 1) {
            return
        }
        val prop = JSONObject()
        prop.put("feed_id", "")
        prop.put("source", "")
        // For example, the default text with no id is "default", text equal to a picked topic with
        // a positive id is "official", and anything else is "user_defined".
        if (text == defaultTopic && topicId <= 0) {
            prop.put("topic_type", "default")
        } else if (text == originalTopic && topicId > 0) {
            prop.put("topic_type", "official")
        } else {
            prop.put("topic_type", "user_defined")
        }
        prop.put("topic_text", text)
        prop.put("has_text", false)
        prop.put("feed_text", "")
        prop.put("has_picture", false)
        prop.put("picture_num", 0)
        prop.put("has_location", false)
        prop.put("is_anonymous", anonymous)
        prop.put("has_voice", false)
        prop.put("voice_duration", 0)
        prop.put("has_recognition", false)
        prop.put("recognition_type", "")
        prop.put("recognition_text", "")
        prop.put("operation", "bounce")
        prop.put("bounce_page", "topic")
        SensorsDataAPI.sharedInstance(AppState.getContext())
                .track("expressFeed", prop)
    }

    @MenuRes
    fun getActionLabel(): Int {
        return if (from == 1) R.menu.moments_complete else R.menu.moments_next
    }

    fun hasTopicChanged(topic: String?): Boolean {
        // Always false in result mode; otherwise true when the text differs from the current
        // topic.
        return originalTopic != topic && from != 1
    }
}
