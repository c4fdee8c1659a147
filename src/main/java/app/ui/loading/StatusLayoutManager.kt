/*
 * Wraps an existing view in a new FrameLayout that takes the view's place and layout params in its
 * parent. It returns a StatusWrapper holding the listener, context and wrapper, so page states can
 * be tracked around that content. A manager is either built through create with its own listener,
 * or is the shared companion instance whose listener setStatusListener replaces.
 */
package app.ui.loading

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 这个类用来管理页面上的状态变化
 */
class StatusLayoutManager {

    private var statusListener: StatusListener? = null

    companion object {

        private val instance = StatusLayoutManager()

        /**
         * 设置页面状态监听器
         * @param statusListener 监听器
         */
        fun setStatusListener(statusListener: StatusListener?) {
            instance?.statusListener = statusListener
        }

        fun create(statusListener: StatusListener?): StatusLayoutManager {
            val instance = StatusLayoutManager()
            instance.statusListener = statusListener
            return instance
        }

    }

    /**
     * 该方法用来对原有视图进行包装。
     * @param view 当前视图
     * @return StatusWrapper
     */
    fun wrap(view: View): StatusWrapper {
        val context = view.context
        val wrapper = FrameLayout(context)

        val lp = view.layoutParams
        if (lp != null) {
            wrapper.layoutParams = lp
        }

        if (view.parent != null) {
            val parent = view.parent as ViewGroup
            // The index is read before removal so the wrapper goes back into the parent at the
            // same position, keeping sibling order.
            val index = parent.indexOfChild(view)
            parent.removeView(view)
            parent.addView(wrapper, index)
        }

        // The original view is added only after leaving its old parent, since a view can belong to
        // just one parent, and it fills the whole wrapper.
        wrapper.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        return StatusWrapper(statusListener, view.context, wrapper)
    }


    class StatusWrapper(private var statusListener: StatusListener?, private var context: Context, private var wrapper: ViewGroup) {
        private var curLoadStatus = LoadStatus.STATUS_LOAD_SUCCESS
        private var layoutList = SparseArray<View?>(LoadStatus.values().size)
    }


    /**
     * 控件切换的Binder事件监听
     */
    interface StatusListener {

    }
}
