/*
 * Drives a member-profile sheet. It reads the target and current user ids from the view's
 * arguments, fetches that user's brief from the API, and pushes avatar, name, motto, levels and
 * relationship state into the MemberInfo view. readArguments must run first, because loadUserBrief
 * queries by the userId it stores, and isSelf and sendFriendRequest compare that id with selfId.
 * Each successful fetch stores the brief in larkUserBrief and re-renders through refreshProfile,
 * which binds the user info and then picks the action buttons. bindLevels recomputes the level
 * fields on every render and exposes them read-only, and network subscriptions go into the base
 * presenter's disposables.
 */
package app.lark.game

import android.content.Intent
import app.call.common.AppState
import app.im.ImManager
import app.rx.SchedulerProvider
import app.imageurl.BasePresenter
import app.lark.dialog.MemberInfo
import app.net.api.ApiManager
import app.net.callback.ApiCallback
import app.net.sign.RequestParams
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import io.reactivex.rxjava3.disposables.Disposable
import me.zennerel.common.activity.SpamActivity
import me.zennerel.model.data.lark.LarkUserBrief
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.UserRelationship
import me.zennerel.model.exception.PwError
import org.json.JSONObject

class UserProfilePresenter(fragment: MemberInfo) : BasePresenter<MemberInfo>(fragment) {

    /**
     * Null until loadUserBrief succeeds; every binder reads it with safe calls, so rendering
     * before the fetch passes nulls and zero levels to the view.
     */
    var larkUserBrief: LarkUserBrief? = null

    // 用户等级字段
    var kryptonScore = 0L //当前级别收集的分数
        private set
    /**
     * Holds promotionPercent on a 0 to 1 scale, so a percent of 45 gives 0.45f; voiceProgress
     * follows the same rule.
     */
    var kryptonProgress = 0f
        private set
    var kryptonPercent = 0
        private set
    var kryptonNextLevel = 0 //下个级别
        private set
    var voiceScore = 0L //当前级别收集的分数
        private set
    var voiceProgress = 0f
        private set
    var voicePercent = 0
        private set
    var voiceNextLevel = 0 //下个级别
        private set
    var kryptonLevel: Int = 0
        private set
    var voiceLevel: Int = 0
        private set

    /**
     * Both ids stay 0 until readArguments fills them from the arguments bundle.
     */
    private var userId: Int = 0
    private var selfId: Int = 0
    private var selfName: String? = null

    //渲染页面
    fun refreshProfile() {
        bindUserInfo()
        // On one's own profile the friend actions are hidden and the relationship actions shown;
        // on anyone else's profile, visibility depends on the loaded relationship.
        if (isSelf()) {
            // 用户自己不需要展示
            view?.hideFriendActions()
            view?.showRelationshipActions()
        } else {
            updateRelationshipActions()
        }
    }

    //关注后追踪
    private fun trackLike(likeId: Int){
        // Reports the like to SensorsData under the dealHelloRequest event, tagged with the
        // clicked user and the lark source.
        val attr = JSONObject()
        attr.put("clickee_id", likeId)
        attr.put("source", "lark")
        attr.put("operation", "like")
        SensorsDataAPI.sharedInstance(AppState.context).track("dealHelloRequest", attr)
    }

    //打招呼后追踪
    private fun trackSayHello(sayHelloId: Int){
        // Every greeting field carries a fixed value, so only clickee_id varies from call to call.
        val attr = JSONObject()
        attr.put("clickee_id", sayHelloId)
        attr.put("source", "lark")
        attr.put("position_order_num", -1)
        attr.put("greeting_type", "62b")
        attr.put("greeting_text", "")
        attr.put("is_default_greeting", false)
        attr.put("greeting_duration", 0)
        attr.put("has_recognition", false)
        attr.put("recognition_type","")
        attr.put("recognition_text", "")
        SensorsDataAPI.sharedInstance(AppState.context).track("sayHello", attr)
    }

    /**
     * 查询用户信息
     */
    fun loadUserBrief() {
        // Queries by the userId stored in readArguments, so calling this before readArguments
        // sends 0.
        ApiManager.apiService
                .getUserLarkBrief(userId.toString(), 4)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<LarkUserBrief>() {
                    override fun onSuccess(brief: LarkUserBrief) {
                        larkUserBrief = brief
                        refreshProfile()
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Kept in disposables so the request can be disposed together with the
                        // presenter's other subscriptions.
                        disposables.add(d)
                    }
                })
    }


    fun updateRelationshipActions() {
        // Actions are shown only when the relationship is one of five values: STRANGE,
        // STRANGE_BLOCK, FOLLOWER, STRANGE_BE_BLOCKED or STRANGE_BLOCK_INTER. A null relationship,
        // as before the brief loads, or any other value hides them.
        val relationship = larkUserBrief?.relationship
        if (relationship != null && relationship == UserRelationship.STRANGE.value
                || (relationship != null && relationship == UserRelationship.STRANGE_BLOCK.value
                        || (relationship != null && relationship == UserRelationship.FOLLOWER.value
                                || (relationship != null && relationship == UserRelationship.STRANGE_BE_BLOCKED.value
                                        || (relationship != null && relationship == UserRelationship.STRANGE_BLOCK_INTER.value))))) {
            view?.showRelationshipActions()
        } else {
            view?.hideRelationshipActions()
        }
    }

    //打开举报页面
    fun openSpamReport() {
        // The sheet is dismissed before the report screen opens; the intent carries from set to 9
        // and the reported user's id as a string.
        view?.dismiss()
        val intent = Intent(view?.activity, SpamActivity::class.java)
        intent.putExtra("from", 9)
        intent.putExtra("spamId", larkUserBrief?.userId.toString())
        view?.startActivity(intent)
    }

    //关注操作
    fun sendFriendRequest() {
        // A follow aimed at oneself is refused locally with a toast, so no request is sent.
        if (isSelf()) {
            view?.showToast("不能喜欢自己哦！")
            return
        }
        val params = RequestParams.create()
        params.put("source", "lark")
        val body = params.buildBody()
        ApiManager.apiService
                .followUser(userId, body)
                .compose(SchedulerProvider.ioToMain())
                .subscribe(object : ApiCallback<RelationshipResult>() {
                    override fun onSuccess(t: RelationshipResult) {
                        // A FRIEND result means the follow was mutual, so the IM layer is told
                        // about the new friend and the event is tracked as a like; any other
                        // result is tracked as a say-hello. Both paths then hide the relationship
                        // actions and close the sheet.
                        if (t.relationship == UserRelationship.FRIEND.value) {
                            view?.showToast("对方也喜欢过你，你俩可以私聊了")
                            ImManager.onFriendAdded(userId, selfId, selfName)
                            trackLike(userId)
                        } else {
                            view?.showToast("相互喜欢即可成为好友")
                            trackSayHello(userId)
                        }
                        view?.hideRelationshipActions()
                        view?.dismiss()
                    }

                    override fun onError(error: PwError) {
                        // On failure the sheet closes.
                        view?.dismiss()
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposables.add(d)
                    }
                })
    }

    fun bindUserInfo() {
        // Each setter receives null while larkUserBrief is unset.
        view?.setAvatar(larkUserBrief?.avatar)
        view?.setGender(larkUserBrief?.gender)
        view?.setUserName(larkUserBrief?.name)
        view?.setUserSlogan(larkUserBrief?.motto)
        bindLevels()
    }


    fun isSelf(): Boolean {
        // The userId != 0 check stops a missing id, where both ids default to 0, from counting as
        // the user's own profile.
        return selfId == userId && userId != 0
    }

    //读取arguments
    fun readArguments() {
        // Without arguments nothing loads and both ids stay 0; missing keys read as 0 or null from
        // the Bundle.
        val arguments = view?.arguments
        if (arguments != null) {
            userId = arguments.getInt("userId")
            selfId = arguments.getInt("selfId")
            selfName = arguments.getString("selfName")
            //加载用户信息
            loadUserBrief()
        }
    }

    fun bindLevels() {
        val krypton = larkUserBrief?.level?.krypton
        val voice = larkUserBrief?.level?.voice
        // A null krypton or voice block yields zeros for score, progress, percent, next level and
        // level.
        kryptonScore = krypton?.promotionScore ?: 0
        kryptonProgress = if (krypton != null) krypton.promotionPercent.toFloat() / 100 else 0f
        kryptonPercent = krypton?.promotionPercent ?: 0
        kryptonNextLevel = krypton?.nextLevel ?: 0

        voiceScore = voice?.promotionScore ?: 0
        voiceProgress = if (voice != null) voice.promotionPercent.toFloat() / 100 else 0f
        voicePercent = voice?.promotionPercent ?: 0
        voiceNextLevel = voice?.nextLevel ?: 0

        kryptonLevel = krypton?.level ?: 0
        voiceLevel = voice?.level ?: 0

        // When both levels are 0, all three level areas are hidden and nothing is shown.
        if (kryptonLevel == 0 && voiceLevel == 0) {
            view?.hideVoiceLevel()
            view?.hideKryptonLevel()
            view?.hideLevels()
            return
        }

        // When exactly one level is 0, the shared levels area is hidden and only the other level
        // is shown; with both above zero, hideLevels is skipped and both are shown. For example,
        // krypton 3 and voice 0 hide the levels area and the voice level and show krypton 3.
        if (kryptonLevel == 0 || voiceLevel == 0) {
            view?.hideLevels()
        }
        if (kryptonLevel > 0) {
            view?.showKryptonLevel(kryptonLevel, "氪金等级")
        } else {
            view?.hideKryptonLevel()
        }
        if (voiceLevel > 0) view?.showVoiceLevel(voiceLevel, "声优等级") else view?.hideVoiceLevel()
    }
}
