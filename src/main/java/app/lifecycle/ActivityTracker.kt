/*
 * Keeps an ordered stack of live activities from the application lifecycle callbacks: creation
 * pushes an activity, each start or resume moves it to the top, and destruction removes it. The
 * other lifecycle events only log. Callers read the stack directly or look up an activity by its
 * exact class.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.util.logInfo
import app.util.logWarning
import app.util.toJson2
import java.util.Stack

/**
 * 记录当前存活的Activity，栈顶为最近显示的Activity
 **/
class ActivityTracker : Application.ActivityLifecycleCallbacks {

    val activities = Stack<Activity>()

    fun onActivityStackChanged(activity: Activity) {
        // An activity already on top stays put; one found lower down is taken out and pushed
        // again, so the order follows the latest start or resume.
        if (activities.contains(activity)) {
            if (activity != activities.lastElement()) {
                activities.remove(activity)
                activities.add(activity)
            }
        } else {
            activities.add(activity)
        }
        logInfo(toJson2(activities.map { it.javaClass.name }))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        logWarning("onActivityCreated->" + activity.javaClass.name)
        activities.add(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        onActivityStackChanged(activity)
        logWarning("onActivityStarted->" + activity.javaClass.name)
    }

    override fun onActivityResumed(activity: Activity) {
        logWarning("onActivityResumed->" + activity.javaClass.name)
        onActivityStackChanged(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        logWarning("onActivityPaused->" + activity.javaClass.name)
    }

    override fun onActivityStopped(activity: Activity) {
        logWarning("onActivityStopped->" + activity.javaClass.name)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        logWarning("onActivitySaveInstanceState->" + activity.javaClass.name)
    }

    override fun onActivityDestroyed(activity: Activity) {
        logWarning("onActivityDestroyed->" + activity.javaClass.name)
        activities.remove(activity)
        logInfo(toJson2(activities.map { it.javaClass.name }))
    }

    /**
     * Walks from the bottom of the stack up, so the oldest live instance wins when several share a
     * class. Subclasses do not match, because the classes are compared for equality.
     */
    fun <T : Activity> findActivity(findClass: Class<T>): T? {
        activities.forEach {
            if (it.javaClass == findClass) {
                return findClass.cast(it)
            }
        }
        return null
    }
}
