/*
 * Declares the app's HTTP calls as a Retrofit interface in which every method returns an RxJava 3
 * Observable. Nothing is sent until a caller subscribes, and each subscription sends the request
 * again. Callers pass ids as path segments, single values as query parameters or whole maps, and
 * write requests as a ready-built okhttp3 RequestBody, so this interface never shapes a JSON body
 * itself. Replies arrive either as model classes from the data packages or as a raw org.json
 * JSONObject that callers read by key. The Retrofit instance that creates this service must have
 * an RxJava 3 call adapter and converters for both kinds of reply. Relative paths resolve against
 * its base URL, while paths that begin with a slash resolve against the host root.
 */
package app.net.api

import io.reactivex.rxjava3.core.Observable
import me.zennerel.model.data.call.AnonycallHistoryList
import me.zennerel.model.data.call.AnonycallSettings
import me.zennerel.model.data.discovery.DiscoveryCardList
import me.zennerel.model.data.discovery.DiscoverySettings
import me.zennerel.model.data.gift.GiftList
import me.zennerel.model.data.gift.GiftMaterialList
import me.zennerel.model.data.gift.SendGiftResult
import me.zennerel.model.data.im.ChatRoomInfo
import me.zennerel.model.data.im.ChatRoomList
import me.zennerel.model.data.im.ChatRoomMemberList
import me.zennerel.model.data.im.GreetMessage
import me.zennerel.model.data.im.RedEnvelopeStyleList
import me.zennerel.model.data.lark.LarkGiftList
import me.zennerel.model.data.lark.LarkInviteToken
import me.zennerel.model.data.lark.LarkMemberPrepareState
import me.zennerel.model.data.lark.LarkRankList
import me.zennerel.model.data.lark.LarkRecentPlayerList
import me.zennerel.model.data.lark.LarkSettings
import me.zennerel.model.data.lark.LarkTeam
import me.zennerel.model.data.lark.LarkUserBrief
import me.zennerel.model.data.live.LiveCategoryList
import me.zennerel.model.data.live.LiveFollowBriefList
import me.zennerel.model.data.live.LiveGuest
import me.zennerel.model.data.live.LiveGuestBrief
import me.zennerel.model.data.live.LiveGuestList
import me.zennerel.model.data.live.LiveIndexList
import me.zennerel.model.data.live.LiveInfo
import me.zennerel.model.data.live.LiveLabel
import me.zennerel.model.data.live.LiveLabelList
import me.zennerel.model.data.live.LiveList
import me.zennerel.model.data.live.LiveRedEnvelope
import me.zennerel.model.data.live.LiveSettings
import me.zennerel.model.data.live.LiveStatistic
import me.zennerel.model.data.main.ADs
import me.zennerel.model.data.media.QiNiuTokenList
import me.zennerel.model.data.moments.Moment
import me.zennerel.model.data.moments.MomentsAttitudeResult
import me.zennerel.model.data.moments.MomentsComment
import me.zennerel.model.data.moments.MomentsCommentList
import me.zennerel.model.data.moments.MomentsLikers
import me.zennerel.model.data.moments.MomentsList
import me.zennerel.model.data.moments.MomentsTopicList
import me.zennerel.model.data.cyrotix.CyroTixCdList
import me.zennerel.model.data.cyrotix.CyroTixHomepageList
import me.zennerel.model.data.recharge.ProductList
import me.zennerel.model.data.search.SearchRelationshipResult
import me.zennerel.model.data.setting.AppCommonSettings
import me.zennerel.model.data.setting.AppTextSettings
import me.zennerel.model.data.setting.LevelSettings
import me.zennerel.model.data.setting.NotificationSettings
import me.zennerel.model.data.setting.SideBarList
import me.zennerel.model.data.setting.UpdateInfo
import me.zennerel.model.data.user.AuthToken
import me.zennerel.model.data.user.BlockUserList
import me.zennerel.model.data.user.FolloweeList
import me.zennerel.model.data.user.FollowerList
import me.zennerel.model.data.user.FriendList
import me.zennerel.model.data.user.MainLabel
import me.zennerel.model.data.user.MainRootLabelList
import me.zennerel.model.data.user.PWUser
import me.zennerel.model.data.user.RelationshipCount
import me.zennerel.model.data.user.RelationshipResult
import me.zennerel.model.data.user.SaveUserLabels
import me.zennerel.model.data.user.UserNoteList
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Retrofit service for the app's HTTP API. Several methods share one path and differ only in a
 * query value, and that value decides which reply shape comes back. v1/users/{userId} is read as
 * PWUser or LarkUserBrief, v1/lives/{liveId} as LiveInfo or LiveStatistic, and v1/iduet/{userId}
 * as CyroTixCdList (type 2) or CyroTixHomepageList (type 1). v1/lives/follow is read as LiveList
 * or LiveFollowBriefList, and v1/gifts as GiftList or LarkGiftList. Changing one of those query
 * values without changing the return type breaks parsing. Kotlin default arguments apply only to
 * Kotlin callers; Retrofit always sends whatever value the call supplies.
 */
interface ApiService {

    /**
     * 获取版本更新信息
     */
    @GET("v1/sys/settings/version")
    fun getVersionInfo(): Observable<UpdateInfo>

    /**
     * 域名配置
     */
    @GET("v1/sys/domains")
    fun getDomains(): Observable<JSONObject>

    /**
     * 获取广告
     */
    @GET("v1/ads")
    fun getAds(@QueryMap map: MutableMap<String, String>): Observable<ADs>

    /** 广告点击 */
    @POST("v1/ads/{adsId}/click")
    fun postAdsClick(@Path("adsId") adsId: Int, @Body body: RequestBody): Observable<JSONObject>

    /**
     * 获取 APP 基本设置
     */
    @GET("v1/sys/settings")
    fun getSysSettings(): Observable<AppCommonSettings>

    /**
     * Returns a raw JSONObject with no model class, so token fields are read by key at the call
     * site.
     */
    @GET("v1/qcloud/token")
    fun getQcloudToken(): Observable<JSONObject>

    /**
     * 绑定推送
     */
    @POST("v1/users/settings/push/bind")
    fun postPushBind(@Body body: RequestBody): Observable<JSONObject>

    /**
     * 获取 APP 文本设置
     */
    @GET("v1/sys/settings/texts")
    fun getTextSettings(): Observable<AppTextSettings>

    /**
     * 取七牛空间令牌
     */
    @GET("v1/fs/tokens")
    fun getQiNiuTokens(@Query("type") type: Int, @Query("count") count: Int): Observable<QiNiuTokenList>

    /**
     * 分享
     */
    @POST("v1/share")
    fun postShare(@Body body: RequestBody): Observable<JSONObject>

    /**
     * 分享视频
     */
    @POST("v1/share/video")
    fun postShareVideo(@Body body: RequestBody): Observable<JSONObject>

    /**
     * 已安装在手机上的应用
     */
    @POST("v1/installed/apps")
    fun postInstalledApps(@Body body: RequestBody): Observable<JSONObject>

    /**
     * Each map entry is sent as one query parameter, and each value is a list. Retrofit does not
     * expand a list value here: it turns the whole list into one string using the string converter
     * the Retrofit instance provides, or the value's toString if none applies, so how the list
     * looks in the URL depends on that setup. A null key or null value in the map makes Retrofit
     * throw before anything is sent, and an empty map requests the bare path. Although the path is
     * under users, the reply is parsed as LarkRecentPlayerList, not PWUser.
     */
    @GET("v1/users/specified")
    fun getSpecifiedUsers(@QueryMap params: MutableMap<String, ArrayList<Int>>): Observable<LarkRecentPlayerList>

    /**
     * 更新用户设置
     */
    @POST("v1/users/settings/exchange")
    fun exchangeUserSettings(@Body body: RequestBody): Observable<JSONObject>

    /** 推荐用户 */
    @GET("v1/users/recommend")
    fun getRecommendUsers(): Observable<DiscoveryCardList>

    /** 发现页设置 */
    @GET("v1/sys/settings/discovery")
    fun getDiscoverySettings(): Observable<DiscoverySettings>

    /** 举报 */
    @POST("v1/spam")
    fun postSpam(@Body body: RequestBody): Observable<JSONObject>

    /** 查询匿聊设置 */
    @GET("v1/sys/settings/anonycall")
    fun getAnonycallSettings(): Observable<AnonycallSettings>

    /** 获取礼物列表 */
    @GET("v1/gifts")
    fun getGiftList(@QueryMap params: MutableMap<String, Int>): Observable<GiftList>

    /** 道具列表 */
    @GET("v1/gifts")
    fun getGifts(@Query("source") source: Int): Observable<LarkGiftList>

    /** 发送礼物 */
    @POST("v1/gifts/{giftId}/send")
    fun postGiftSend(@Path("giftId") giftId: Int, @Body body: RequestBody): Observable<SendGiftResult>

    /** 发送pk礼物 */
    @POST("v1/live/pk/gift/{giftId}/send")
    fun postLivePkGiftSend(@Path("giftId") giftId: Int, @Body body: RequestBody): Observable<SendGiftResult>

    /** 申请加入道具房 */
    @POST("v1/lark/rooms/{roomId}/link")
    fun postLarkRoomLink(@Path("roomId") roomId: String, @Body body: RequestBody): Observable<JSONObject>

    /**
     * Reads the ranking of one lark room as LarkRankList, with no body or query. Retrofit
     * URL-encodes path values by default, so a slash or space inside roomId is escaped and stays
     * inside this one segment instead of changing the path. The same rooms/{roomId} prefix is used
     * by postLarkRoomLink, deleteLarkPlayers, getLarkPlayersBan and postLarkRoomPlayerScore, and
     * each of them takes the id as a String.
     */
    @GET("v1/lark/rooms/{roomId}/rank")
    fun getLarkRoomRank(@Path("roomId") roomId: String): Observable<LarkRankList>

    /** 道具房设置 */
    @GET("v1/lark/setting")
    fun getLarkSettings(): Observable<LarkSettings>

    /** 获取道具房成员 */
    @GET("v1/lark/teams/{teamId}/members")
    fun getLarkTeamMembers(@Path("teamId") teamId: String): Observable<LarkTeam>

    /** 创建道具房团队 */
    @POST("v1/lark/teams")
    fun createLarkTeam(): Observable<LarkTeam>

    /** 更新道具房准备状态 */
    @POST("v1/lark/teams/{teamId}/members/ready")
    fun postLarkTeamMemberReady(@Path("teamId") teamId: String, @Body body: RequestBody): Observable<LarkMemberPrepareState>

    /** 添加房间成员 */
    @POST("v1/lark/teams/{teamId}/members")
    fun postLarkTeamMembers(@Path("teamId") teamId: String, @Body body: RequestBody): Observable<LarkTeam>

    /** 删除房间成员 */
    @DELETE("v1/lark/teams/{teamId}/members")
    fun deleteLarkTeamMember(@Path("teamId") teamId: String, @Query("userId") userId: Int): Observable<JSONObject>

    /** 获取道具房邀请token */
    @GET("v1/lark/teams/{teamId}/members/invite")
    fun getLarkInviteToken(@Path("teamId") teamId: String): Observable<LarkInviteToken>

    /** 邀请道具房成员 */
    @POST("v1/lark/teams/{teamId}/members/invite")
    fun postLarkTeamInvite(@Path("teamId") teamId: String, @Body body: RequestBody): Observable<JSONObject>

    /** 发送短信验证码 */
    @POST("v1/accounts/sms")
    fun postSmsSend(@Body body: RequestBody): Observable<JSONObject>

    /** 短信验证 */
    @POST("v1/accounts/sms/verify")
    fun postSmsVerify(@Body body: RequestBody): Observable<JSONObject>

    /** 绑定手机 */
    @POST("v1/accounts/settings/mobile/bind")
    fun bindMobile(@Body body: RequestBody): Observable<JSONObject>

    /**
     * The leading slash makes Retrofit resolve this path from the host root and drop any path part
     * of the base URL. Most calls here use relative v1/ paths instead. For example, a base URL
     * whose path is /api/ sends this request to /oauth/token, not to /api/oauth/token. login,
     * postOauthTouch, getOauthMe, getLiveRedPacket and postLarkRoomPlayerScore also start with a
     * slash. The reply is the same AuthToken model that login, loginSns, forgotPassword,
     * resetPassword and register return.
     */
    @POST("/oauth/token")
    fun postOauthToken(@Body body: RequestBody): Observable<AuthToken>

    /** 登录 */
    @POST("/v1/accounts/login")
    fun login(@Body body: RequestBody): Observable<AuthToken>

    /** 第三方账号登录 */
    @POST("v1/accounts/login/sns")
    fun loginSns(@Body body: RequestBody): Observable<AuthToken>

    /** 忘记密码 */
    @POST("v1/accounts/settings/pwd/forgot")
    fun forgotPassword(@Body body: RequestBody): Observable<AuthToken>

    /** 重置密码 */
    @POST("v1/accounts/settings/pwd/reset")
    fun resetPassword(@Body body: RequestBody): Observable<AuthToken>

    /** 获取验证码 */
    @POST("v1/accounts/captcha")
    fun postCaptcha(@Body body: RequestBody): Observable<JSONObject>

    /** 获取图形验证码 */
    @GET("v1/accounts/getcaptcha")
    fun getCaptcha(): Observable<JSONObject>

    /** 创建用户账号 */
    @POST("v1/accounts/register")
    fun register(@Body body: RequestBody): Observable<AuthToken>

    /**
     * Also resolved from the host root because of the leading slash. Unlike postOauthToken under
     * the same oauth prefix, the reply is a bare JSONObject rather than AuthToken, so whatever it
     * holds is read by key at the call site and no token model comes out of this call.
     */
    @POST("/oauth/touch")
    fun postOauthTouch(@Body body: RequestBody): Observable<JSONObject>

    /** 获取用户基本信息 */
    @GET("/oauth/me")
    fun getOauthMe(@Header("X-PW-Source") pwSource: String?, @Query("source") source: Int): Observable<PWUser>

    /**
     * Unlike the login and password calls above, the reply is a JSONObject, not an AuthToken. This
     * call never yields a replacement token.
     */
    @POST("v1/accounts/logout")
    fun logout(@Body body: RequestBody): Observable<JSONObject>

    /** 更新账号设置 */
    @POST("v1/accounts/settings")
    fun updateAccountSettings(@Body body: RequestBody): Observable<JSONObject>

    /** 获取身份信息 */
    @GET("v1/users/idcard")
    fun getIdCard(): Observable<JSONObject>

    /** 获取好友列表 */
    @GET("v1/users/friends")
    fun getFriends(@QueryMap params: MutableMap<String, Any>): Observable<FriendList>

    /** 获取标签列表 */
    @GET("v1/users/tags")
    fun getTags(): Observable<JSONObject>

    /** 删除好友 */
    @DELETE("v1/users/friends/{friendId}")
    fun deleteFriend(@Path("friendId") friendId: Int, @Query("reasonId") reasonId: Int): Observable<JSONObject>

    /** 获取好友设置 */
    @GET("v1/users/friends/{friendId}/settings")
    fun getFriendSettings(@Path("friendId") friendId: Int): Observable<JSONObject>

    /** 更新好友设置 */
    @POST("v1/users/friends/{friendId}/settings")
    fun postFriendSettings(
        @Path("friendId") friendId: Int,
        @Body body: RequestBody
    ): Observable<JSONObject>

    /** 获取推送通知开关设置 */
    @GET("v1/users/settings/notification/switch")
    fun getNotificationSettings(): Observable<NotificationSettings>

    /** 推送通知开关设置 */
    @POST("v1/users/settings/notification/switch")
    fun postNotificationSwitch(@Body body: RequestBody): Observable<JSONObject>

    /** 获取侧边栏按钮状态信息 */
    @GET("v1/sys/settings/beta")
    fun getSideBarList(): Observable<SideBarList>

    /** 获取个人信息 */
    @GET("v1/users/{userId}")
    fun getUserWithSource(@Path("userId") userId: Int, @Query("source") source: Int): Observable<PWUser>

    /** 获取个人道具房信息 */
    @GET("v1/users/{userId}")
    fun getUserLarkBrief(@Path("userId") userId: String, @Query("source") source: Int): Observable<LarkUserBrief>

    /** 查询配置信息 */
    @GET("v1/users/settings/level/switch")
    fun getLevelSettings(): Observable<LevelSettings>

    /** 获取用户关系 */
    @GET("v1/users/relationships/{userId}")
    fun getUserRelationship(@Path("userId") userId: Int): Observable<RelationshipResult>

    /**
     * A follow is a POST with a body on follow/{followerId}, and the reply is RelationshipResult.
     * getUserRelationship, getFollowPermission, putFollower, postUserBlock and deleteFollow return
     * the same model, so the relationship state after following comes back in this reply without a
     * second request. The id is an Int path segment. The undo is deleteFollow, which uses the same
     * path and id with no body.
     */
    @POST("v1/users/follow/{followerId}")
    fun followUser(
        @Path("followerId") followerId: Int,
        @Body body: RequestBody
    ): Observable<RelationshipResult>

    /**
     * Same follow path as followUser, but only the id is sent because this DELETE has no body. It
     * still returns RelationshipResult, so the state after unfollowing arrives in the reply. This
     * differs from deleteFollower on the followers path and from deleteBlock, which reply with a
     * bare JSONObject.
     */
    @DELETE("v1/users/follow/{followerId}")
    fun deleteFollow(@Path("followerId") followerId: Int): Observable<RelationshipResult>

    /** 搜索 */
    @GET("v1/search")
    fun searchRelationships(@QueryMap params: MutableMap<String, Any>): Observable<SearchRelationshipResult>

    /** 获取关注权限 */
    @GET("v1/users/follow/{followerId}/permission")
    fun getFollowPermission(@Path("followerId") followerId: Int): Observable<RelationshipResult>

    /** 获取我关注的用户列表 */
    @GET("v1/users/followees")
    fun getFollowees(@QueryMap params: MutableMap<String, Int>): Observable<FolloweeList>

    /** 获取关注我的用户列表 */
    @GET("v1/users/followers")
    fun getFollowers(@QueryMap params: MutableMap<String, Int>): Observable<FollowerList>

    /**
     * PUT with a body on the followers path returns RelationshipResult. The DELETE on the same
     * path below returns only a JSONObject, so removing a follower gives back no relationship
     * state.
     */
    @PUT("v1/users/followers/{followerId}")
    fun putFollower(
        @Path("followerId") followerId: Int,
        @Body body: RequestBody
    ): Observable<RelationshipResult>

    /** 删除粉丝 */
    @DELETE("v1/users/followers/{followerId}")
    fun deleteFollower(@Path("followerId") followerId: Int): Observable<JSONObject>

    /** 关系计数已读（type 3：新粉丝），读过的计数不再标新 */
    @POST("v1/users/relationships/statistics/read")
    fun markRead(@Body body: RequestBody): Observable<JSONObject>

    /** 获取用户关系统计 */
    @GET("v1/users/relationships/statistics")
    fun getRelationshipStatistics(): Observable<RelationshipCount>

    /** 拉黑用户 */
    @POST("v1/users/block/{userId}")
    fun postUserBlock(@Path("userId") userId: Int): Observable<RelationshipResult>

    /**
     * Unlike postUserBlock, which returns RelationshipResult, unblocking returns a bare
     * JSONObject. If the relationship is needed afterwards it has to be fetched again, for example
     * with getUserRelationship.
     */
    @DELETE("v1/users/block/{userId}")
    fun deleteBlock(@Path("userId") userId: Int): Observable<JSONObject>

    /** 获取黑名单列表 */
    @GET("v1/users/blocklist")
    fun getBlockList(@QueryMap params: MutableMap<String, Any>): Observable<BlockUserList>

    /** 更改备注 */
    @POST("v1/users/friends/{friendId}/note")
    fun postFriendNote(
        @Path("friendId") friendId: Int,
        @Body body: RequestBody
    ): Observable<JSONObject>

    /** 删除备注 */
    @DELETE("v1/users/friends/{friendId}/note")
    fun deleteFriendNote(@Path("friendId") friendId: Int): Observable<JSONObject>

    /** 好友备注列表 */
    @GET("v1/users/friends/notes")
    fun getFriendNotes(@QueryMap params: MutableMap<String, Any>): Observable<UserNoteList>

    /** 获取用户标签 */
    @GET("v1/users/{userId}/labels")
    fun getUserLabels(@Path("userId") userId: Int, @QueryMap params: MutableMap<String, Int>): Observable<MainLabel>

    /** 获取一级标签列表 */
    @GET("v1/users/labels")
    fun getMainRootLabels(@QueryMap params: MutableMap<String, Int>): Observable<MainRootLabelList>

    /** 保存用户标签 */
    @POST("v1/users/{userId}/labels")
    fun updateUserLabels(@Path("userId") userId: Int, @Body body: RequestBody): Observable<SaveUserLabels>

    /** 编辑用户信息 */
    @POST("v1/users/{userId}")
    fun updateUser(@Path("userId") userId: Int, @Body body: RequestBody): Observable<JSONObject>

    /** 提交 Iduet */
    @POST("v1/iduet/{userId}")
    fun postIduet(@Path("userId") userId: Int, @Body body: RequestBody): Observable<JSONObject>

    /** 获取匹配歌曲列表 */
    @GET("v1/iduet/{userId}")
    fun cyroTixCdList(
        @Path("userId") userId: Int,
        @Query("type") type: Int = 2,
        @Query("source") source: Int,
        @Query("start") start: Int,
        @Query("limit") limit: Int = 10
    ): Observable<CyroTixCdList>

    /** Get user homepage *Iduet */
    @GET("v1/iduet/{userId}")
    fun cyroTixHomepage(
        @Path("userId") userId: Int,
        @Query("type") type: Int = 1
    ): Observable<CyroTixHomepageList>

    /** 获取附近直播 */
    @GET("v1/lives/nearby")
    fun getNearbyLives(@Query("start") start: Int): Observable<LiveList>

    /** 取消、切换分类 */
    @POST("v1/lives/{liveId}/voice/categories/{categoryId}")
    fun postLiveVoiceCategory(
        @Path("liveId") liveId: String,
        @Path("categoryId") categoryId: Int
    ): Observable<JSONObject>

    /** 获取语音直播分类 */
    @GET("v1/lives/{liveId}/voice/categories")
    fun getLiveVoiceCategories(
        @Path("liveId") liveId: String,
        @Query("ownerGender") ownerGender: Int
    ): Observable<LiveCategoryList>

    /** 获取系统推荐直播 */
    @GET("v1/lives/recommends")
    fun getRecommendLives(): Observable<LiveList>

    /** 获取新鲜推荐直播 */
    @GET("v1/lives/fresh/recommends")
    fun getFreshRecommendLives(@Query("start") start: Int): Observable<LiveList>

    /**
     * Every filter for the live list goes in one map of Int query values. An empty map requests
     * the bare v1/lives path with no parameters, and a null key or value makes Retrofit throw
     * before sending. Other live list calls here, such as getNearbyLives, getFreshRecommendLives
     * and getFollowingLives, take a single start value instead, and getRecommendLives takes none,
     * yet all of them are parsed as LiveList. createLive posts to this same path, and only the
     * HTTP method tells the two apart.
     */
    @GET("v1/lives")
    fun getLives(@QueryMap params: MutableMap<String, Int>): Observable<LiveList>

    /** 获取关注的正在直播的主播列表 */
    @GET("v1/lives/follow")
    fun getFollowingLives(@Query("start") start: Int): Observable<LiveList>

    /**
     * Sends only isBrief and no start value, so unlike getFollowingLives on the same path, this
     * signature cannot ask for a later page. Calling liveFollowRoomsBrief() from Kotlin requests
     * v1/lives/follow?isBrief=1 with no body.
     */
    @GET("v1/lives/follow")
    fun liveFollowRoomsBrief(@Query("isBrief") isBrief: Int = 1): Observable<LiveFollowBriefList>

    /** 查询直播间 */
    @GET("v1/lives/{liveId}")
    fun getLiveInfo(@Path("liveId") liveId: String): Observable<LiveInfo>

    /** 获取主播列表 */
    @GET("v1/lives/index")
    fun getLiveIndex(@Query("start") start: Int): Observable<LiveIndexList>

    /** 直播统计 */
    @GET("v1/lives/{liveId}")
    fun liveStatistic(@Path("liveId") liveId: String, @Query("source") source: Int = 2): Observable<LiveStatistic>

    /**
     * Same path as getLiveInfo and liveStatistic; only the HTTP method makes this a delete. There
     * is no body, and the reply is a bare JSONObject.
     */
    @DELETE("v1/lives/{liveId}")
    fun deleteLive(@Path("liveId") liveId: String): Observable<JSONObject>

    /**
     * The reply is an untyped JSONObject, so callers read the created live's fields by name. A
     * renamed server field shows up as a missing value rather than a parse error.
     */
    @POST("v1/lives")
    fun createLive(@Body body: RequestBody): Observable<JSONObject>

    /** 获取直播设置 */
    @GET("v1/lives/settings")
    fun getLiveSettings(): Observable<LiveSettings>

    /** 更新直播设置 */
    @POST("v1/lives/settings")
    fun postLiveSettings(@Body body: RequestBody): Observable<JSONObject>

    /**
     * Fetches the top-level live labels as LiveLabelList, with no parameters. The children of one
     * label come from getLiveLabelChildren, which is parsed as a single LiveLabel rather than a
     * list. The two replies therefore use different models, and one cannot be passed where the
     * other is expected.
     */
    @GET("v1/lives/labels")
    fun getLiveLabels(): Observable<LiveLabelList>

    /**
     * labelId is written into the path as an Int, so labelId 7 requests
     * v1/lives/labels/7/children. The reply is parsed as LiveLabel, the single-label model, not as
     * LiveLabelList.
     */
    @GET("v1/lives/labels/{labelId}/children")
    fun getLiveLabelChildren(@Path("labelId") labelId: Int): Observable<LiveLabel>

    /**
     * Live topics come back as an untyped JSONObject, while moment topics from getMomentTopics are
     * parsed into MomentsTopicList. Callers here read topic fields by key and must handle keys
     * that are absent.
     */
    @GET("v1/lives/topics")
    fun getLiveTopics(): Observable<JSONObject>

    /** 直播间红包状态 */
    @GET("/v1/live/redpacket")
    fun getLiveRedPacket(@Query("liveId") liveId: String): Observable<LiveRedEnvelope>

    /** 添加直播间嘉宾 */
    @POST("v1/lives/{liveId}/guests")
    fun getLiveGuests(@Path("liveId") liveId: String): Observable<LiveGuest>

    /** 获取直播间嘉宾列表 */
    @GET("v1/lives/{liveId}/guests")
    fun getLiveGuestsPaged(@Path("liveId") liveId: String, @Query("start") start: Int): Observable<LiveGuestList>

    /** 获取嘉宾详情 */
    @GET("v1/lives/{liveId}/guests/{guestId}")
    fun getLiveGuest(@Path("liveId") liveId: String, @Path("guestId") guestId: Int): Observable<LiveGuestBrief>

    /** 删除所有嘉宾 */
    @DELETE("v1/lives/{liveId}/guests")
    fun deleteLiveGuests(@Path("liveId") liveId: String): Observable<JSONObject>

    /** 拒绝连麦 */
    @DELETE("v1/lives/{liveId}/guests/link/refuse")
    fun deleteLiveGuestLinkRefuse(@Path("liveId") liveId: String): Observable<JSONObject>

    /** 申请连麦 */
    @POST("v1/lives/{liveId}/guests/{guestId}/link")
    fun postLiveGuestLink(
        @Path("liveId") liveId: String,
        @Path("guestId") guestId: Int,
        @Body body: RequestBody
    ): Observable<JSONObject>

    /** 取消申请 */
    @DELETE("v1/lives/{liveId}/guests/{guestId}/link")
    fun deleteLiveGuestLink(
        @Path("liveId") liveId: String,
        @Path("guestId") guestId: Int,
        @QueryMap params: MutableMap<String, Any>
    ): Observable<JSONObject>

    /** 同意连麦 */
    @POST("v1/lives/{liveId}/guests/{guestId}/mic")
    fun postLiveGuestMic(
        @Path("liveId") liveId: String,
        @Path("guestId") guestId: Int,
        @Body body: RequestBody
    ): Observable<JSONObject>

    /** 踢出直播间 */
    @POST("v1/lives/{liveId}/guests/{guestId}/kick")
    fun postLiveGuestKick(
        @Path("liveId") liveId: String,
        @Path("guestId") guestId: Int,
        @Body body: RequestBody
    ): Observable<JSONObject>

    /** 封禁嘉宾 */
    @POST("v1/lives/{liveId}/guests/{guestId}/ban")
    fun postLiveGuestBan(
        @Path("liveId") liveId: String,
        @Path("guestId") guestId: Int,
        @Body body: RequestBody
    ): Observable<JSONObject>

    /** 解除禁止 */
    @DELETE("v1/lives/{liveId}/guests/{guestId}/ban")
    fun deleteLiveGuestBan(
        @Path("liveId") liveId: String,
        @Path("guestId") guestId: Int,
        @QueryMap params: MutableMap<String, Any>
    ): Observable<JSONObject>

    /** 获取直播间连麦状态 */
    @GET("v1/lives/{liveId}/guests/{guestId}/link")
    fun getLiveGuestLink(
        @Path("liveId") liveId: String,
        @Path("guestId") guestId: Int
    ): Observable<JSONObject>

    /** 设置直播间管理员 */
    @POST("v1/lives/{liveId}/manager/{guestId}")
    fun postLiveManager(
        @Path("liveId") liveId: String,
        @Path("guestId") guestId: Int,
        @Body body: RequestBody
    ): Observable<JSONObject>

    /** 移除直播间管理员 */
    @DELETE("v1/lives/{liveId}/manager/{guestId}")
    fun deleteLiveManager(
        @Path("liveId") liveId: String,
        @Path("guestId") guestId: Int,
        @QueryMap params: MutableMap<String, Any>
    ): Observable<JSONObject>

    /**
     * Adds banned words for one live, with the words carried in the request body. The matching
     * removal, deleteLiveBanWords, has no body and passes the words as a single banWords query
     * value instead. The two calls therefore do not share a request format, and each caller builds
     * its own.
     */
    @POST("v1/lives/{liveId}/banwords")
    fun postLiveBanWords(@Path("liveId") liveId: String, @Body body: RequestBody): Observable<JSONObject>

    /**
     * banWords is one String query parameter, and Retrofit URL-encodes it by default, so spaces,
     * separators and non-ASCII characters are escaped in the URL. This signature carries no list,
     * so grouping several words into that one string is left to the caller. The reply is a bare
     * JSONObject.
     */
    @DELETE("v1/lives/{liveId}/banwords")
    fun deleteLiveBanWords(
        @Path("liveId") liveId: String,
        @Query("banWords") banWords: String
    ): Observable<JSONObject>

    /** 动态列表 */
    @GET("v1/moments")
    fun getMoments(@QueryMap params: MutableMap<String, Any>): Observable<MomentsList>

    /** 发布动态 */
    @POST("v1/moments")
    fun createMoment(@Body body: RequestBody): Observable<Moment>

    /** 动态话题列表 */
    @GET("v1/moments/topics")
    fun getMomentTopics(): Observable<MomentsTopicList>

    /** 获取用户动态 */
    @GET("v1/users/{userId}/moments")
    fun getUserMoments(
        @Path("userId") userId: Int,
        @QueryMap params: MutableMap<String, Any>
    ): Observable<MomentsList>

    /** 点赞用户动态 */
    @POST("v1/moments/{momentId}/like")
    fun postMomentLike(@Path("momentId") momentId: String): Observable<MomentsAttitudeResult>

    /** 取消点赞用户动态 */
    @DELETE("v1/moments/{momentId}/like")
    fun deleteMomentLike(@Path("momentId") momentId: String): Observable<MomentsAttitudeResult>

    /** 点踩用户动态 */
    @POST("v1/moments/{momentId}/diss")
    fun postMomentDiss(
        @Path("momentId") momentId: String,
        @Body body: RequestBody
    ): Observable<MomentsAttitudeResult>

    /** 获取动态 */
    @GET("v1/moments/{momentId}")
    fun getMoment(@Path("momentId") momentId: String): Observable<Moment>

    /** 删除动态 */
    @DELETE("v1/moments/{momentId}")
    fun deleteMoment(@Path("momentId") momentId: String): Observable<JSONObject>

    /** 动态评论列表 */
    @GET("v1/moments/{momentId}/comments")
    fun getMomentComments(
        @Path("momentId") momentId: String,
        @QueryMap params: MutableMap<String, Any>
    ): Observable<MomentsCommentList>

    /** 评论动态 */
    @POST("v1/moments/{momentId}/comments")
    fun postMomentComment(
        @Path("momentId") momentId: String,
        @Body body: RequestBody
    ): Observable<MomentsComment>

    /** 删除动态评论 */
    @DELETE("v1/moments/{momentId}/comments/{commentId}")
    fun deleteMomentComment(
        @Path("momentId") momentId: String,
        @Path("commentId") commentId: String
    ): Observable<JSONObject>

    /** 点赞动态评论 */
    @POST("v1/moments/{momentId}/comments/{commentId}/like")
    fun postMomentCommentLike(
        @Path("momentId") momentId: String,
        @Path("commentId") commentId: String
    ): Observable<MomentsAttitudeResult>

    /** 取消点赞动态评论 */
    @DELETE("v1/moments/{momentId}/comments/{commentId}/like")
    fun deleteMomentCommentLike(
        @Path("momentId") momentId: String,
        @Path("commentId") commentId: String
    ): Observable<MomentsAttitudeResult>

    /** 点踩动态评论 */
    @POST("v1/moments/{momentId}/comments/{commentId}/diss")
    fun postMomentCommentDiss(
        @Path("momentId") momentId: String,
        @Path("commentId") commentId: String,
        @Body body: RequestBody
    ): Observable<MomentsAttitudeResult>

    /** 点赞用户列表 */
    @GET("v1/moments/{momentId}/likers")
    fun getMomentLikers(@Path("momentId") momentId: String, @Query("start") start: Int): Observable<MomentsLikers>

    /** 创建聊天室 */
    @POST("v1/chatrooms")
    fun postChatRoom(@Body body: RequestBody): Observable<JSONObject>

    /** 聊天室详情 */
    @GET("v1/chatrooms/{roomId}")
    fun getChatRoom(@Path("roomId") roomId: String): Observable<ChatRoomInfo>

    /** 更新聊天室 */
    @PUT("v1/chatrooms/{roomId}")
    fun putChatRoom(@Path("roomId") roomId: String, @Body body: RequestBody): Observable<JSONObject>

    /** 聊天室成员列表 */
    @GET("v1/chatrooms/{roomId}/members")
    fun getChatRoomMembers(@Path("roomId") roomId: String): Observable<ChatRoomMemberList>

    /** 更新聊天室我的信息 */
    @PUT("v1/chatrooms/{roomId}/me")
    fun putChatRoomMe(@Path("roomId") roomId: String, @Body body: RequestBody): Observable<JSONObject>

    /**
     * GET counterpart of putChatRoomMe on the same path. It reads the current user's per-room
     * settings as a raw JSONObject.
     */
    @GET("v1/chatrooms/{roomId}/me")
    fun getChatRoomMe(@Path("roomId") roomId: String): Observable<JSONObject>

    /** 移除聊天室成员 */
    @DELETE("v1/chatrooms/{roomId}/members")
    fun deleteChatRoomMember(
        @Path("roomId") roomId: String,
        @Query("member") member: Int
    ): Observable<JSONObject>

    /** 成员加入 */
    @POST("v1/chatrooms/{roomId}/members")
    fun postChatRoomMembers(
        @Path("roomId") roomId: String,
        @Body body: RequestBody
    ): Observable<JSONObject>

    /** 删除聊天室成员 */
    @DELETE("v1/chatrooms/{roomId}/members")
    fun deleteChatRoomMembers(@Path("roomId") roomId: String): Observable<JSONObject>

    /** 获取我的聊天室 */
    @GET("v1/users/chatrooms")
    fun getUserChatRooms(@QueryMap params: MutableMap<String, Int>): Observable<ChatRoomList>

    /** 发送聊天室红包 */
    @POST("v1/chatrooms/{roomId}/rp/send")
    fun postChatRoomRedEnvelope(
        @Path("roomId") roomId: String,
        @Body body: RequestBody
    ): Observable<JSONObject>

    /** 领取红包 */
    @PUT("v1/chatrooms/{roomId}/rp/receive/{rpId}")
    fun putChatRoomRedEnvelopeReceive(
        @Path("roomId") roomId: String,
        @Path("rpId") rpId: Int
    ): Observable<JSONObject>

    /** 聊天室消息回调 */
    @POST("v1/chatrooms/msg/callback")
    fun postChatRoomMsgCallback(@Body body: RequestBody): Observable<JSONObject>

    /** 获取打招呼消息 */
    @GET("v1/notification/greets")
    fun getGreets(@QueryMap params: MutableMap<String, Any>): Observable<GreetMessage>

    /** 打招呼消息已读 */
    @POST("v1/notification/greet/read")
    fun postGreetRead(@Body body: RequestBody): Observable<JSONObject>

    /** 获取礼物素材 */
    @GET("v1/gifts/material")
    fun getGiftMaterials(): Observable<GiftMaterialList>

    /** 获取红包样式列表 */
    @GET("v1/chat/rp/icons")
    fun getRedEnvelopeIcons(): Observable<RedEnvelopeStyleList>

    /**
     * Sends a red envelope to one user, whose id goes into the path as an Int, with the envelope
     * details in the body. The chat room version, postChatRoomRedEnvelope, takes a String roomId
     * instead. Both reply with a bare JSONObject, so any fields of the sent envelope are read by
     * key at the call site.
     */
    @POST("v1/chat/rp/send/{receiverId}")
    fun postChatRedEnvelopeSend(
        @Path("receiverId") receiverId: Int,
        @Body body: RequestBody
    ): Observable<JSONObject>

    @PUT("v1/chat/rp/receive/{rpId}")
    fun putChatRedEnvelopeReceive(@Path("rpId") rpId: Int): Observable<JSONObject>

    /**
     * Reports the thumbnail url of a sent read-destroy image ({"userId", "imageUrl"}). The code
     * names only the call (reportImageUrl); the path is named after it. The reply is not read.
     */
    @POST("v1/chat/image/report")
    fun reportImageUrl(@Body body: RequestBody): Observable<JSONObject>

    /** 重新绑定第三方账号 */
    @POST("v1/accounts/sns/rebind")
    fun rebindSnsAccount(@Body body: RequestBody): Observable<JSONObject>

    /** 获取系统服务信息 */
    @GET("v1/sys/service")
    fun getSysService(): Observable<JSONObject>

    /** 获取用户钱包信息 */
    @GET("v1/users/wallet")
    fun getWallet(): Observable<JSONObject>

    /** 获取充值价格列表 */
    @GET("v1/pay/items")
    fun getPayItems(): Observable<ProductList>

    /** 支付宝充值 */
    @POST("v1/pay/ali/orders")
    fun postAliOrders(@Body body: RequestBody): Observable<JSONObject>
        /** 支付成功,验证 */
    @GET("v1/pay/ali/orders/{orderId}/verify")
    fun getAliOrderVerify(@Path("orderId") orderId: String): Observable<JSONObject>
        /** 微信充值 */
    @POST("v1/pay/wechat/orders")
    fun postWechatOrders(@Body body: RequestBody): Observable<JSONObject>
        /** 支付成功,验证 */
    @GET("v1/pay/wechat/orders/{orderId}/verify")
    fun getWechatOrderVerify(@Path("orderId") orderId: String): Observable<JSONObject>
        /** 设置匿聊 */
    @POST("v1/users/settings/call")
    fun updateCallSettings(@Body body: RequestBody): Observable<JSONObject>

    /** 呼叫查询 */
    @GET("v1/users/settings/call")
    fun getCallSettings(): Observable<JSONObject>
        /** 查询通话权限 */
    @GET("v1/users/call/{userId}/permission")
    fun getCallPermission(@Path("userId") userId: Int): Observable<JSONObject>
        /** 查询匿聊权限 */
    @GET("v1/users/anonycall/permission")
    fun getAnonycallPermission(): Observable<JSONObject>

    /** 获取匿聊历史 */
    @GET("v1/users/call/records")
    fun getCallRecords(): Observable<AnonycallHistoryList>

    /** 移除道具房玩家 */
    @DELETE("v1/lark/rooms/{roomId}/players")
    fun deleteLarkPlayers(@Path("roomId") roomId: String): Observable<JSONObject>

    /** 获取道具房玩家禁言状态 */
    @GET("v1/lark/rooms/{roomId}/players/ban")
    fun getLarkPlayersBan(@Path("roomId") roomId: String): Observable<JSONObject>

    /** 提交道具房玩家分数 */
    @POST("/v1/lark/rooms/{roomId}/players/score")
    fun postLarkRoomPlayerScore(
        @Path("roomId") roomId: String,
        @Body body: RequestBody
    ): Observable<JSONObject>

    /**
     * Writes to the same path that getLevelSettings reads. The GET reply is a LevelSettings model,
     * while this POST replies with a bare JSONObject, so the new settings must be read back with
     * the GET.
     */
    @POST("v1/users/settings/level/switch")
    fun postLevelSwitchSettings(@Body body: RequestBody): Observable<JSONObject>
}
