/*
 * Keeps one long-lived TCP link to a chat and call server inside an Android service: it connects,
 * logs in with the session token, keeps the link alive with heartbeats, and turns each inbound
 * JSON packet into app events, notifications or call screens. Outbound messages reach the socket
 * through clientHandler. Inbound packets arrive through sendPacket and are handed to
 * packetHandler, which calls onNewPacket on that handler's thread. Connection state is spread over
 * authed, heartbeatMisses, reconnectDelay and reconnectAttempt. These are reset on a successful
 * connect and cleared by disconnect. scheduleReconnect is the single retry path, and it is fed by
 * connect failures, heartbeat misses, socket drops and token refresh.
 */
package me.zennerel.core.service

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeUnit
import app.notify.NotifyBanner
import app.service.ServiceRegistry
import app.util.randomElement
import app.call.common.AppConfig
import app.call.common.AppState
import app.call.common.CallBusiness
import app.call.common.CallState
import app.base.core.FloatWindowHelper
import app.base.core.R
import app.call.common.UserSession
import app.cache.user.ContactRepository
import app.cache.user.UserDao
import app.rx.RxBus
import app.rx.SchedulerProvider
import app.net.api.ApiManager
import app.net.sign.RequestParams
import app.base.core.network.NetworkMonitor
import app.network.NetworkUtils
import app.constants.RecordScene
import app.timer.CountdownTimer
import app.base.core.tcp.TcpCallback
import app.base.core.tcp.TcpClient
import app.base.core.tcp.TcpConnection
import app.call.common.download.ChannelHelper
import app.download.PreferenceStore
import me.zennerel.model.data.main.MainBundle
import me.zennerel.model.event.FetchTimTokenAndLoginEvent
import me.zennerel.model.event.RelationshipEvent
import me.zennerel.model.event.TcpConnectStateEvent
import me.zennerel.model.event.call.AnonycallChangeNotify
import me.zennerel.model.event.call.AnonycallChangeResponse
import me.zennerel.model.event.call.AnonycallCreatedNotify
import me.zennerel.model.event.call.AnonycallLightNotify
import me.zennerel.model.event.call.AnonycallLightResponse
import me.zennerel.model.event.call.AnonycallStartResponse
import me.zennerel.model.event.call.CallCreatedNotify
import me.zennerel.model.event.call.CallHangUpNotify
import me.zennerel.model.event.call.CallHistoryNotify
import me.zennerel.model.event.call.CallNotify
import me.zennerel.model.event.call.CallStartResponse
import me.zennerel.model.event.call.CallStopNotify
import me.zennerel.model.event.im.GreetingLikeCountEvent
import me.zennerel.model.event.im.MovedCountEvent
import me.zennerel.model.event.lark.LarkInviteNotify
import me.zennerel.model.event.lark.LarkKickOutNotify
import me.zennerel.model.event.live.LiveQuitEvent
import me.zennerel.model.event.live.LiveStatus
import me.zennerel.model.event.user.UserLikeNumEvent
import org.json.JSONObject
import timber.log.Timber

class CoreService : Service(), TcpCallback, NetworkMonitor.Listener {

    // 服务端TCP连接的IP和端口
    private var host: String = ""
    /**
     * host and port start from the init block and are overwritten by connect each time it draws a
     * server address from AppState.tokens, so a retry reuses the last address drawn when the list
     * is empty.
     */
    private var port: Int = 0

    /**
     * Created in onCreate around clientHandler and returned from onBind, so TcpClient must be an
     * IBinder; it stays null until onCreate has run.
     */
    var tcpClient: TcpClient? = null

    // Tcp连接通道
    private var connection: TcpConnection? = null

    // 自动重连线程
    private var reconnectThread: Thread? = null

    // 锁定标志位，同一时刻内只允许一个线程进行Tcp连接
    private var connecting: Boolean = false

    // 心跳包发送错误次数
    @Volatile private var heartbeatMisses: Int = 0

    // 心跳包发送的定时器
    private var heartbeat: Disposable? = null

    // 检测是否已经登录
    private var checkDisposable: Disposable? = null

    // 用户是否已经登录成功
    private var authed: Boolean = false
    /**
     * Guards the body of connect; scheduleReconnect and onDestroy synchronise on the service
     * instance instead.
     */
    private val lock = Any()

    // Socket重连的策略
    @Volatile private var reconnectDelay: Long = 500
    /**
     * reconnectDelay grows with every scheduled retry and is never reduced between retries, and
     * reconnectAttempt counts them; both go back to 500 and 1 after a successful connect or in
     * connectAsync.
     */
    @Volatile private var reconnectAttempt: Int = 1

    // 发送TCP消息的Handler
    @SuppressLint("HandlerLeak")
    private val clientHandler = object : Handler() {
        // Runs on the looper of the thread that built the service; any msg.obj that is not a
        // JSONObject is dropped, and nothing is sent while connection is null.
        override fun handleMessage(msg: Message) {
            val message = msg.obj as? JSONObject ?: return
            connection?.send(message)
        }
    }

    // 处理TCP消息的Handler
    @SuppressLint("HandlerLeak")
    private val packetHandler = object : Handler() {
        // Inbound packets from sendPacket are processed here, one at a time in arrival order, off
        // the socket's own thread.
        override fun handleMessage(msg: Message) {
            val jsonBody = msg.obj as? JSONObject ?: return
            onNewPacket(jsonBody)
        }
    }

    /**
     * Holds the token-refresh request from handleLogin so that onDestroy can cancel it.
     */
    private val disposables = CompositeDisposable()

    /**
     * These host and port values are the fallback used when AppState.tokens supplies no
     * address. Only the port depends on debug mode.
     */
    init {
        when {
            AppConfig.isDebugMode -> {
                host = AppConfig.defaultTcp
                port = 30001
            }
            else -> {
                host = AppConfig.defaultTcp
                port = 8900
            }
        }
        // The setting may carry the port too ("host:port"); it then wins over the fixed one.
        val hostPort = host.split(":")
        // For example, "srv:7000" gives host "srv" and port 7000, while "srv" or "srv:abc" keep
        // the whole value as host with the fixed port.
        if (hostPort.size == 2 && hostPort[1].toIntOrNull() != null) {
            host = hostPort[0]
            port = hostPort[1].toInt()
        }
    }

    /**
     * Binders get the TcpClient itself, so bound callers send through the same client that this
     * service owns.
     */
    override fun onBind(intent: Intent): IBinder? {
        return tcpClient
    }

    override fun onCreate() {
        super.onCreate()

        // Published before the first connect, so other code can reach the service while the link
        // is still being set up.
        instance = this
        // 在核心服务启动的时候创建它
        tcpClient = TcpClient(this, clientHandler)
        NetworkUtils.addListener(this)
        // The first connect attempt starts as soon as the service exists; it does nothing unless a
        // user is logged in and the network is available.
        connectAsync()
    }

    /**
     * The intent is ignored; the returned flag only asks the system to recreate the service, and
     * onCreate then reconnects.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 服务被杀死后，系统会尽快重启
        return Service.START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        checkDisposable?.dispose()
        heartbeat?.dispose()
        disposables.dispose()
        // The listener is removed before disconnecting so that a network change cannot start a new
        // connectAsync during teardown.
        NetworkUtils.removeListener(this)
        // The link goes with the service; a stopped service no longer answers the server.
        disconnect()
        // Uses the same monitor as scheduleReconnect, so a retry thread is either interrupted here
        // or not yet created; an interrupted thread leaves its sleep without calling connect.
        synchronized(this) {
            reconnectThread?.interrupt()
            reconnectThread = null
        }
        // The identity check keeps a newer instance from being cleared by an older one's
        // onDestroy.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * 开始进行TCP长连接
     */
    fun connect() {
        Timber.d("TCP : start connect")
        // 已经在连接了，直接返回
        if (connecting) {
            Timber.i("TCP : is connecting")
            return
        }
        // 用户没有登录，拒绝连接
        if (!UserDao.isUserLoggedIn()) {
            Timber.i("TCP : user is not login")
            return
        }
        // 无网络状态下，拒绝连接
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Timber.i("TCP : network is not available")
            return
        }
        // 随机取一个服务地址
        val tcpList = AppState.tokens
        // When AppState.tokens is null or empty, host and port keep their current values; an entry
        // such as "a:9000" sets host "a" and port 9000, and an entry without a colon leaves them
        // unchanged.
        if (!tcpList.isNullOrEmpty()) {
            val tcpUrl = tcpList!!.randomElement()
            // An empty entry ends the attempt with no retry scheduled; a later connectAsync or
            // reconnect is needed.
            if (tcpUrl.isEmpty()) return
            val tcpSplit = tcpUrl.split(":")
            if (tcpSplit.isNotEmpty() && tcpSplit.size > 1) {
                host = tcpSplit[0]
                port = Integer.parseInt(tcpSplit[1])
            }
        }
        // Any existing connection object is reused: disconnect closes it, and the same object then
        // reconnects to the new address.
        synchronized(lock) {
            connecting = true

            if (connection == null) {
                connection = TcpConnection(this)
            }
            // 先断开连接
            disconnect()
            // 开始建立连接
            if (connection?.connect(host, port) == true) {
                // 连接成功之后中断之前的线程
                if (reconnectThread != null && reconnectThread!!.isAlive) {
                    reconnectThread!!.interrupt()
                    reconnectThread = null
                }
                // 重置重连的次数
                reconnectDelay = 500
                reconnectAttempt = 1
                // 重置心跳包的次数
                heartbeatMisses = 0
                // 手动同步一次网络状态
                if (NetworkUtils.getNetworkType(this) == 1) {
                    NetworkUtils.syncNetworkState(this)
                }
                // Order after connecting: login goes out first, then a 10-second check starts; a
                // 4354 reply in handleLogin cancels that check and sets authed.
                Timber.i("TCP : 连接成功 HOST:PORT = $host : $port ")
                // 连接成功之后发送登录消息
                tcpClient?.sendLogin(UserSession.getAccessToken())
                // 10s之后判断是否登录成功
                scheduleLoginCheck()
            } else {
                // Failure hands off to scheduleReconnect while lock is still held; that call
                // disconnects and may start a delayed retry thread.
                Timber.w("TCP : 连接失败，尝试重连")
                // 建立连接失败，进行重连
                scheduleReconnect()
            }
            // Cleared on both the success and the failure path, so a retry thread that wakes later
            // can enter connect again.
            connecting = false
        }
    }

    /**
     *  异步连接服务器
     */
    fun connectAsync() {
        // 重置重连的次数
        reconnectDelay = 500
        // Resetting here gives every external trigger (onCreate, a network change) a fresh budget
        // of retries and a short first delay.
        reconnectAttempt = 1
        // 重置心跳包的次数
        heartbeatMisses = 0
        // The socket connect runs on AppState.executor because onCreate and the network callbacks
        // call this from the main thread.
        AppState.executor.execute {
            connect()
        }
    }

    /**
     * 延时判断是否登录成功
     */
    private fun scheduleLoginCheck() {
        // The timer result is delivered on the main thread; if no login reply has set authed
        // within 10 seconds, the countdown data is cleared, and the link itself is left open.
        checkDisposable = Observable.timer(10, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // 还没登录成功
                    if (!isAuthed()) {
                        // Only the local countdown data is cleared; no disconnect or reconnect is
                        // triggered here.
                        CountdownTimer.LocalDataManager.clear()
                    }
                    checkDisposable?.dispose()
                })
    }

    /**
     * 取消登录超时的判断
     */
    private fun cancelLoginCheck() {
        // Called both when a login reply arrives and from disconnect, so a stale check cannot fire
        // against a later connection.
        checkDisposable?.dispose()
    }

    /**
     * 取消心跳包
     */
    private fun cancelHeartbeat() {
        heartbeat?.dispose()
    }

    /**
     * 唤醒屏幕
     */
    fun wakeUpScreen() {
        // Does nothing unless the keyguard is locked; the wake lock is released at once because
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time.
        val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // 处于锁屏状态
        if (km?.isKeyguardLocked == true) {
            // 拿到PowerManager
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // 获得PowerManager.WakeLock对象,后面的参数为注释
            @Suppress("DEPRECATION")
            val wl =
                    pm.newWakeLock(
                            PowerManager.ACQUIRE_CAUSES_WAKEUP or
                                    PowerManager.SCREEN_DIM_WAKE_LOCK,
                            "example:call"
                    )
            // 点亮屏幕
            wl.acquire()
            // 释放WakeLock
            wl.release()
            // Below API 20 the keyguard is also disabled, so the call screen is not hidden behind
            // the lock screen.
            if (Build.VERSION.SDK_INT < 20) {
                // 获得KeyguardManager这个系统服务的远程接口
                val mKeyguardManager =
                        getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                // 实例化KeyguardLock对象,这里的"unLock"为注释
                val kl = mKeyguardManager.newKeyguardLock("unLock")
                // 禁用Keyguard
                kl.disableKeyguard()
            }
        }
    }

    /**
     * 断开TCP连接
     */
    fun disconnect() {
        // Clears login state and both timers before closing the socket, so no heartbeat or login
        // check acts on a link that is going away.
        authed = false
        cancelLoginCheck()
        cancelHeartbeat()
        NetworkUtils.reset()
        connection?.close()
    }

    /**
     * 判断TCP是否已经连上
     */
    fun isConnected(): Boolean = connection?.isConnected() ?: false

    /**
     * 判断TCP是否已经登录
     */
    fun isAuthed(): Boolean = authed

    /**
     * 进行TCP重连
     */
    fun scheduleReconnect() {
        // Runs on several threads (the connect thread, the heartbeat timer, the socket callback,
        // the token refresh result), so the instance monitor keeps at most one retry thread alive.
        synchronized(this) {
            // 取消心跳包的发送
            heartbeat?.dispose()
            // 断开之前的连接
            disconnect()
            // 中断之前的重连线程
            if (reconnectThread != null && reconnectThread!!.isAlive) {
                reconnectThread!!.interrupt()
                reconnectThread = null
            }
            // 计算本次的重连时间
            reconnectDelay += ((Math.pow(2.0, reconnectAttempt.toDouble()) +
                    Math.random() * 5) * 1000).toLong()
            // Worked example: on the first call the delay becomes 500 + (2 + r·5)·1000, so
            // 2500–7500 ms with r in [0,1); on the second call it adds (4 + r·5)·1000 more. The
            // delays grow on top of each other.
            reconnectAttempt++
            // 重连次数超过上限，不再重连
            if (reconnectAttempt > 5) {
                // The attempt number is checked after it is incremented, so only the calls made at
                // attempts 1–4 start a thread; the fifth call stops the retries until connect
                // succeeds or connectAsync resets the count.
                return
            }
            // 在没有网络的情况下，没有重连的必要
            if (NetworkUtils.getNetworkType(this) == 0) {
                // With no network the chain stops here; onNetworkTypeChanged restarts it through
                // connectAsync once a network type of 1–4 is reported.
                Timber.e("TCP NetWorkHelper.NETWORK_NO_SINGLE")
                return
            }
            val current = Thread.currentThread()
            if (current.threadGroup == null) {
                Timber.e("TCP current.threadGroup == null")
                return
            }
            // 重新建立一条连接TCP的线程
            reconnectThread = Thread {
                try {
                    // During a call the retry waits a fixed 5 seconds, whatever delay has built
                    // up.
                    if (CallState.isInCall()) {
                        Thread.sleep(5000)
                    } else {
                        Thread.sleep(reconnectDelay)
                    }
                    Timber.i("TCP : reconnect HOST:PORT = $host : $port")
                    // If this connect also fails, it calls scheduleReconnect again from this
                    // thread, which is how the chain continues.
                    connect()
                } catch (e: InterruptedException) {
                    // Interruption here means a newer retry, a successful connect or onDestroy has
                    // cancelled this one, so no connect is made.
                    Timber.e(e.message)
                }
            }
            reconnectThread?.name = "reconnectThread"
            reconnectThread?.start()
        }
    }

    /**
     * 开始发送心跳
     */
    fun startHeartbeat() {
        // The call business is read once, so the period stays fixed until startHeartbeat or
        // scheduleHeartbeat runs again; for example, LARK_ROOM sends every 3 s and the default is
        // every 20 s.
        val delayTime = when (CallState.callBusiness) {
            // 首次延迟3s，之后每3s发一次
            CallBusiness.LARK_ROOM -> 3L
            // 首次延迟3s，之后每10s发一次
            CallBusiness.CALL, CallBusiness.ANONYCALL,
            CallBusiness.LIVE_OWNER, CallBusiness.LIVE_GUEST,
            CallBusiness.LARK_TEAM -> 10L
            // 首次延迟3s，之后每20s发一次
            else -> 20L
        }
        scheduleHeartbeat(delayTime)
    }

    /**
     * 发送心跳包
     *
     * @param delayTime  每次发送心跳包的间隔时间
     */
    fun scheduleHeartbeat(delayTime: Long) {
        heartbeat?.dispose()
        // The previous timer is disposed first so that only one heartbeat stream runs. Ticks come
        // after 3 s and then every delayTime seconds, on RxJava's default computation scheduler
        // rather than the main thread.
        heartbeat = Observable.interval(3L, delayTime, TimeUnit.SECONDS).subscribe(Consumer {
            val packet = JSONObject()
            packet.put("msgType", 4609)
            // The when runs before the outer put, so extra keys such as isCalling, liveId or
            // roomId are added before source; the source codes are 1–5 per business and 0
            // otherwise.
            packet.put("source", when (CallState.callBusiness) {
                CallBusiness.CALL -> {
                    packet.put("isCalling", isConnected())
                    1
                }
                CallBusiness.ANONYCALL -> {
                    packet.put("isCalling", isConnected())
                    2
                }
                CallBusiness.LIVE_OWNER, CallBusiness.LIVE_GUEST -> {
                    packet.put("liveId", CallState.roomId)
                    packet.put("lightNumber", AppState.unreadCount)
                    // The unread count goes out once and is then zeroed, so each heartbeat reports
                    // only what built up since the previous one.
                    AppState.unreadCount = 0
                    3
                }
                CallBusiness.LARK_TEAM -> 4
                CallBusiness.LARK_ROOM -> {
                    packet.put("roomId", CallState.roomId)
                    5
                }
                else -> 0
            })
            tcpClient?.send(packet)
            // Only a 4610 reply resets this count, in handleLiveStatus. With a 20 s period, ticks
            // at 3, 23, 43 and 63 s with no reply bring it to 4, and the 63 s tick triggers a
            // reconnect.
            heartbeatMisses++
            if (heartbeatMisses > 3) {
                scheduleReconnect()
            }
        })
    }

    /**
     * 处理好友关系变化通知
     *
     * @param jsonBody JSON数据
     */
    private fun handleRelationship(jsonBody: JSONObject) {
        val relationshipEvent: RelationshipEvent
        try {
            // A packet that fails to parse is dropped silently; otherwise the event is posted
            // before the contact store is updated.
            relationshipEvent =
                    Gson().fromJson(jsonBody.toString(), RelationshipEvent::class.java)
        } catch (ex: JsonParseException) {
            return
        }
        RxBus.getDefault().post(relationshipEvent)
        // The repository update is subscribed without keeping the Disposable, so it is not
        // cancelled when the service is destroyed.
        ContactRepository
                .updateRelationship(relationshipEvent.friendId, relationshipEvent.relationship)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
    }

    /**
     * 处理呼叫事件
     *
     * @param jsonBody JSON数据
     */
    private fun handleCall(jsonBody: JSONObject) {
        val callNotify: CallNotify
        try {
            callNotify = Gson().fromJson(jsonBody.toString(), CallNotify::class.java)
        } catch (ex: JsonParseException) {
            return
        }
        // 符合浮窗来电的条件
        if (CallState.canAnswerCall() && AppState.isForeground() && FloatWindowHelper.canShow()) {
            // The floating banner wins whenever the user can take a call, the app is in front and
            // a float window is allowed; nothing else happens for that call.
            NotifyBanner.showCallNotify(callNotify)
            return
        }
        // 符合直接拒绝的条件
        val scene = when (CallState.callBusiness) {
            CallBusiness.CALL, CallBusiness.ANONYCALL -> RecordScene.CALL
            CallBusiness.LIVE_GUEST, CallBusiness.LIVE_OWNER -> RecordScene.LIVE
            CallBusiness.LARK_TEAM, CallBusiness.LARK_ROOM -> RecordScene.LARK
            else -> RecordScene.NONE
        }
        // In any live, call or lark business the caller gets an automatic "not available" message,
        // with the scene's ordinal as its scene code.
        if (scene != RecordScene.NONE) {
            CountdownTimer.LocalDataManager.sendMessage(
                    "对方不方便接听电话",
                    scene.ordinal
            )
            return
        }

        // Both the system notification permission and the user's call setting must allow it, and
        // this one flag then controls both the vibration in the foreground and the notification in
        // the background.
        val shouldNotify = NotificationManagerCompat.from(this).areNotificationsEnabled() &&
                UserSession.getSettings().callSwitch
        if (AppState.isForeground()) {
            if (shouldNotify) {
                @Suppress("DEPRECATION")
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                // The pattern alternates 100 ms pauses with 500 ms buzzes five times, about 3 s in
                // all; -1 means it does not repeat.
                vibrator?.vibrate(longArrayOf(100, 500, 100, 500, 100, 500, 100, 500, 100, 500), -1)
            }
            wakeUpScreen()
            val args = Bundle()
            // The class loader is set so that the Parcelable CallNotify can be read back from the
            // Bundle when the call activity starts.
            args.classLoader = CallNotify::class.java.classLoader
            args.putParcelable(CallNotify.KEY_CALL_EVENT, callNotify)
            ServiceRegistry.callService?.startCallActivity(this, args,
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        } else if (shouldNotify) {
            // The call is kept in CallState so that opening the app from the notification can pick
            // it up.
            CallState.pendingCallNotify = callNotify
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelHelper.createChannel(this, "lark_channel")
            }
            val callUser = callNotify.user
            // A missing user leaves the title empty and the text starting with ": ".
            val caller = callUser?.run { UserSession.formatName(userId, name) } ?: ""
            val text = "$caller: 希望与您进行通话"
            val builder = NotificationCompat.Builder(this, "lark_channel")
                    .setSmallIcon(R.drawable.notification_logo)
                    .setColor(ContextCompat.getColor(this, R.color.notification_icon))
                    .setDefaults(6)
                    .setContentTitle(caller)
                    .setContentText(text)
                    .setTicker(text)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setOngoing(false)
            val intent = Intent().apply {
                action = "$packageName.MainDispatchActivity.action"
            }
            // The notification id comes from the callId hash, so a repeated notify for the same
            // call replaces the earlier one instead of stacking.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.notify(
                    callNotify.callId.hashCode(), builder.build())
        } else {
            // Reached in the background when notifications are off; a null message is sent with
            // the MANUAL scene code.
            CountdownTimer.LocalDataManager.sendMessage(
                    null,
                    RecordScene.MANUAL.ordinal
            )
        }
    }

    /**
     * 处理打招呼和点赞的推送
     *
     * @param jsonBody JSON数据
     */
    private fun handleGreetingLike(jsonBody: JSONObject) {
        var greetingLikeCountEvent: GreetingLikeCountEvent
        try {
            // The raw JSON is saved under "greetMessage" only after it parses, so the stored copy
            // is always a packet that parsed.
            greetingLikeCountEvent = Gson()
                    .fromJson(jsonBody.toString(), GreetingLikeCountEvent::class.java)
            // 缓存最近一条信息
            PreferenceStore.save(
                    this@CoreService,
                    UserSession.getUserId(),
                    "greetMessage",
                    jsonBody.toString()
            )
        } catch (ex: JsonParseException) {
            return
        }
        // A notification is raised only when the app is in the background and the packet has both
        // currentIsAudio and isAdd set; otherwise only the sticky event below is posted.
        if (!AppState.isForeground() &&
                greetingLikeCountEvent.currentIsAudio &&
                greetingLikeCountEvent.isAdd) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 适配Android 26,创建通知渠道
                ChannelHelper.createChannel(this)
            }
            val text = StringBuilder().append(greetingLikeCountEvent.greet?.senderName)
                    .append("喜欢了你，并给你打了一条招呼")
                    .toString()
            val builder = NotificationCompat.Builder(this, "lark_channel")
                    .setSmallIcon(R.drawable.notification_logo)
                    .setColor(ContextCompat.getColor(this, R.color.notification_icon))
                    .setDefaults(6)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text)
                    .setTicker(text)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setOngoing(false)
            val intent = Intent().apply {
                action = "$packageName.MainDispatchActivity.action"
                // The MainBundle extra tells the dispatch activity to open the greeting screen.
                putExtra("mb", MainBundle(MainBundle.PUSH_TYPE_GREETING, "-1", null))
            }
            // The id is hashed from the current time, so each greeting gets its own notification
            // rather than replacing the last.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(System.currentTimeMillis().toString().hashCode(), builder.build())
        }
        // Posted sticky whether or not a notification was shown, so screens that subscribe later
        // still get the latest counts.
        RxBus.getDefault().postSticky(greetingLikeCountEvent)
    }

    /**
     * 处理被Move的推送
     *
     * @param jsonBody JSON数据
     */
    private fun handleMoved(jsonBody: JSONObject) {
        val movedCountEvent: MovedCountEvent
        try {
            // Mirrors handleGreetingLike: the raw JSON is saved under "movedMessage" after it
            // parses, and the event is then posted sticky.
            movedCountEvent = Gson().fromJson(jsonBody.toString(), MovedCountEvent::class.java)
            // 缓存最近一条信息
            PreferenceStore.save(
                    this@CoreService,
                    UserSession.getUserId(),
                    "movedMessage",
                    jsonBody.toString()
            )
        } catch (ex: JsonParseException) {
            return
        }
        RxBus.getDefault().postSticky(movedCountEvent)
    }

    fun onNewPacket(jsonBody: JSONObject) {
        Timber.i("TCP : onNewPacket : $jsonBody")
        // A packet without msgType reads as -1 and, like any unlisted type, falls into the empty
        // else branch and is ignored.
        val msgType = jsonBody.optInt("msgType", -1)
        when (msgType) {
            4354 -> handleLogin(jsonBody)
            4610 -> handleLiveStatus(jsonBody)
            4866 -> {
                // Start responses also confirm a request sent earlier, so its csn is removed from
                // the client's resend list before the response is dispatched.
                handleResendCsn(jsonBody)
                dispatchPacket(jsonBody, CallStartResponse::class.java)
            }
            4867 -> handleCall(jsonBody)
            5633 -> handleRelationship(jsonBody)
            4896 -> handleCallHistory(jsonBody)
            5122 -> {
                handleResendCsn(jsonBody)
                dispatchPacket(jsonBody, AnonycallStartResponse::class.java)
            }
            5123 -> dispatchPacket(jsonBody, AnonycallCreatedNotify::class.java)
            5126 -> dispatchPacket(jsonBody, AnonycallChangeResponse::class.java)
            5127 -> dispatchPacket(jsonBody, AnonycallChangeNotify::class.java)
            5129 -> dispatchPacket(jsonBody, AnonycallLightResponse::class.java)
            5130 -> dispatchPacket(jsonBody, AnonycallLightNotify::class.java)
            4869 -> dispatchPacket(jsonBody, CallCreatedNotify::class.java)
            5119 -> {
                dispatchPacket(jsonBody, CallHangUpNotify::class.java)
                // The current call id is updated after subscribers have been given the hang-up
                // event.
                CallState.setCurrentCallId(jsonBody.optLong("callId"))
            }
            4872 -> {
                dispatchPacket(jsonBody, CallStopNotify::class.java)
                CallState.setCurrentCallId(jsonBody.optLong("callId"))
            }
            5377 -> dispatchPacket(jsonBody, LarkInviteNotify::class.java)
            5378 -> dispatchPacket(jsonBody, LarkKickOutNotify::class.java)
            5634 -> handleGreetingLike(jsonBody)
            5635 -> handleMoved(jsonBody)
            6401 -> dispatchPacket(jsonBody, UserLikeNumEvent::class.java)
            6149 -> {
                // The flag is added to the JSON before parsing, so the resulting LiveQuitEvent
                // always carries isShowDialog = true.
                jsonBody.put("isShowDialog", true)
                dispatchPacket(jsonBody, LiveQuitEvent::class.java)
            }
            else -> {}
        }
    }

    /**
     * 处理登录的回包
     *
     * @param jsonBody JSON数据
     */
    private fun handleLogin(jsonBody: JSONObject) {
        // 收到登陆成功的回包，取消登录的超时判断
        cancelLoginCheck()
        // optInt returns 0 when code is missing, so such a reply takes the success branch. Code
        // 40101 starts a token refresh, and any other code only disconnects, with no retry.
        when (jsonBody.optInt("code")) {
            0 -> {
                // TCP登录成功
                authed = true
                // 发送TCP连接状态的通知
                val connectEvent = TcpConnectStateEvent().apply {
                    netType = 1
                    isLogin = true
                }
                RxBus.getDefault().post(connectEvent)
                // TCP登录成功之后获取登录IM，IM客户端加入群聊
                RxBus.getDefault().post(FetchTimTokenAndLoginEvent(UserSession.getUserId()))
                // 开启心跳包的发送
                startHeartbeat()
            }
            40101 -> {
                Timber.w("TCP : auth error, need to refresh token")
                val refreshToken = PreferenceStore.load(
                        this,
                        UserSession.getUserId(),
                        "refreshToken",
                        ""
                )
                // With no stored refresh token, the link is dropped and no retry is scheduled.
                if (refreshToken.isEmpty()) {
                    disconnect()
                    return
                }
                // tcp token 重新获取后，更新token
                val params = RequestParams.create().apply {
                    put("grant_type", "refresh_token")
                    put("userId", UserSession.getUserId())
                    put("refresh_token", refreshToken)
                    put("client_id", AppConfig.clientId)
                    put("client_secret", AppConfig.clientSecret)
                }
                val builder = params.buildBody()
                disposables.add(ApiManager.apiService.postOauthToken(builder)
                        .compose(SchedulerProvider.ioToMain())
                        .subscribe(Consumer { authToken ->
                            UserSession.setAccessToken("${authToken.token_type} ${authToken.access_token}")
                            // The new "type token" access token and the refresh token are both
                            // saved for this user, so the next login and any later refresh use
                            // them.
                            PreferenceStore.save(
                                    this@CoreService,
                                    UserSession.getUserId(),
                                    "accessToken",
                                    UserSession.getAccessToken()
                            )
                            PreferenceStore.save(
                                    this@CoreService,
                                    UserSession.getUserId(),
                                    "refreshToken",
                                    authToken.refresh_token
                            )
                            // Reconnecting through scheduleReconnect waits the backoff delay and
                            // counts toward the five-attempt limit; connect then logs in with the
                            // refreshed access token.
                            scheduleReconnect()
                        }) { throwable ->
                            Timber.e("TCP : refresh token error ${throwable.message}")
                            // A failed refresh drops the link without scheduling a retry.
                            disconnect()
                        })
            }
            else -> disconnect()
        }
    }

    /**
     * 处理TCP上报的直播间状况信息
     *
     * @param jsonBody JSON数据
     */
    private fun handleLiveStatus(jsonBody: JSONObject) {
        // 收到心跳包的回复，则清空之前积累的心跳包发送次数
        heartbeatMisses = 0
        // Any 4610 reply counts as a heartbeat answer, but only source 3 (live) is turned into a
        // LiveStatus event; parse errors are ignored.
        if (jsonBody.optInt("source") == 3) {
            try {
                val liveStatus = Gson().fromJson(jsonBody.toString(), LiveStatus::class.java)
                RxBus.getDefault().post(liveStatus)
            } catch (ex: JsonParseException) {
            }
        }
    }

    /**
     * 拿到服务器返回的请求ID信息，移除
     *
     * @param jsonBody JSON数据
     */
    private fun handleResendCsn(jsonBody: JSONObject) {
        // optString gives an empty string when csn is missing, so nothing is removed in that case.
        val csn = jsonBody.optString("csn")
        if (csn.isNotEmpty()) {
            Timber.d("remove resend csn $csn")
            tcpClient?.removeResendCsn(csn)
        }
    }

    /**
     * 收到通话历史记录的推送通知
     *
     * @param jsonBody JSON数据
     */
    private fun handleCallHistory(jsonBody: JSONObject) {
        val callHistoryNotify: CallHistoryNotify
        try {
            callHistoryNotify = Gson().fromJson(jsonBody.toString(), CallHistoryNotify::class.java)
        } catch (ex: JsonParseException) {
            return
        }
        RxBus.getDefault().post(callHistoryNotify)
    }

    /**
     * 分派数据包
     *
     * @param jsonBody JSON数据
     * @param clazz    数据包的类型
     * @param isSticky 如果是粘性的话，则会保存一份在内存当中
     * @param <T>      数据的类型
     */
    private fun <T> dispatchPacket(
            jsonBody: JSONObject,
            clazz: Class<T>,
            isSticky: Boolean = false
    ) {
        val entity: T
        try {
            // Shared by most message types. A parse error is logged and the packet dropped, and
            // every caller in this class uses the default non-sticky post.
            entity = Gson().fromJson(jsonBody.toString(), clazz)
        } catch (ex: JsonParseException) {
            Timber.e("parse packet to json error : ${ex.message}")
            return
        }

        // A null result from Gson is skipped rather than posted.
        entity?.let {
            if (isSticky) {
                RxBus.getDefault().postSticky(it)
            } else {
                RxBus.getDefault().post(it)
            }
        }
    }

    override fun sendPacket(messageBody: JSONObject) {
        // Called by the TCP layer for each inbound packet; posting it moves the work onto
        // packetHandler's looper so onNewPacket never runs on the socket thread.
        val msg = packetHandler.obtainMessage()
        msg.obj = messageBody
        packetHandler.sendMessage(msg)
    }

    override fun onNetworkTypeChanged(networkType: Int) {
        Timber.i("network type changed : $networkType")
        // Type 0 drops the link without scheduling a retry; types 1–4 start a fresh connectAsync
        // only if the link is down, and other values are ignored.
        when (networkType) {
            0 -> disconnect()
            1, 2, 3, 4 -> if (!isConnected()) { connectAsync() }
            else -> {}
        }
    }

    override fun onDisconnected() {
        // A dropped socket goes straight into the backoff chain, subject to the same limit and
        // network checks.
        scheduleReconnect()
    }

    /**
     * The setter is private, so only onCreate and onDestroy change instance; the field is volatile
     * so other threads see the change.
     */
    companion object {
        /** The running service, for CountdownTimer and its LocalDataManager. */
        @Volatile
        @JvmStatic
        var instance: CoreService? = null
            private set
    }
}
