/*
 * Keeps process-wide mutable state in one singleton: the Application context, server-supplied
 * reason and host lists, and foreground and activity tracking. initContext must run before context
 * or getContext is read, since the lateinit field throws until it is set. setTopActivity records
 * the current activity in three forms at once. isTopActivity uses the simple class name,
 * isSameActivity the identity hash, and topActivity the soft reference. resetState zeroes the
 * counters and flags.
 */
package app.call.common

import android.app.Activity
import android.app.Application
import me.zennerel.model.data.setting.HttpHost
import me.zennerel.model.data.setting.Reason
import java.lang.ref.SoftReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.reflect.KClass

object AppState {

    /** Kotlin callers read it as `context` and as `getContext()`. */
    @get:JvmName("context")
    lateinit var context: Application

    fun getContext(): Application = context
    var ready: Boolean = false
    var unreadCount: Int = 0
    var officialWebsiteURL: String = "http://website.example/"//官网地址
    var friendDelReasons = ArrayList<Reason>()//解除好友关系原因选项
    var reportReasons = ArrayList<Reason>()//举报他人选项
    var momentDissReasons = ArrayList<Reason>()//删除动态选项
    val httpHosts = ArrayList<HttpHost>()//可用的域名列表
    val tokens = ArrayList<String>()
    val keys = ArrayList<String>()

    var inBackground: Boolean = false
    var locked: Boolean = false
    var foreground = false
    fun isForeground() = foreground
    var activeCount = 0
    val isIdle get() = activeCount == 0

    // 最顶端的Activity名字
    var topActivityName: String? = null
    var topActivityHash = 0
    /**
     * A soft reference lets the activity be reclaimed, so topActivity can return null even after
     * setTopActivity.
     */
    private var topActivityRef: SoftReference<Activity>? = null
    val topActivity get() = topActivityRef?.get()

    val executor: ExecutorService by lazy {
        // Created on first access and sized to the processor count plus one, so 8 cores give 9
        // threads.
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1)
    }

    fun isSameActivity(activity: Activity) = topActivityHash == System.identityHashCode(activity)

    fun initContext(context: Application) {
        this.context = context
    }

    fun <T : Any> isTopActivity(klass: KClass<T>): Boolean {
        return klass.java.simpleName == topActivityName
    }

    fun setTopActivity(top: Activity) {
        topActivityRef = SoftReference(top)
        topActivityName = top.javaClass.simpleName
        topActivityHash = System.identityHashCode(top)
    }

    /**
     * Leaves the top-activity fields, locked, foreground and every list untouched.
     */
    fun resetState() {
        unreadCount = 0
        inBackground = false
        ready = false
        activeCount = 0
    }
}
