/*
 * Shows a full-screen dialog whose bottom panel lists live categories in a two-column grid. A
 * LiveCategoryPresenter drives it: init starts it, the refresh icon calls loadCategories and the
 * submit text calls confirmCategory. setLabelAdapter and showToast are public entry points that
 * take a ready adapter or message. The panel is pushed below the screen by its own height after
 * its first layout. Closing by backdrop tap or back key slides it down again before dismissing.
 * Every dismissal goes through dismissAllowingStateLoss.
 */
package live.dialog

import android.animation.Animator
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageurl.BaseView
import app.ui.recording.ToastUtils
import app.live.core.LayoutIds
import app.live.core.LiveIds
import app.live.core.StyleIds
import app.live.index.LiveCategoryAdapter
import app.live.presenter.LiveCategoryPresenter

class LiveLabelDialog : DialogFragment(), BaseView {
    companion object {
        fun newInstance(liveId: String?, ownerGender: Int): LiveLabelDialog {
            // Arguments are stored under the keys "liveId" and "ownerGender". liveId may be null.
            val fragment = LiveLabelDialog()
            val args = Bundle()
            args.putString("liveId", liveId)
            args.putInt("ownerGender", ownerGender)
            fragment.arguments = args
            return fragment
        }
    }

    // 初始化类别列表presenter
    private val presenter: LiveCategoryPresenter by lazy(LazyThreadSafetyMode.NONE) {
        // Created on first access with no locking, so the presenter must only be touched from the
        // main thread. presenter.init in onViewCreated is the first access, because the click
        // lambdas read it only when tapped.
        LiveCategoryPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, StyleIds.AnimDialogLoading_LiveDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(LayoutIds.live_dialog_category_list, container, false)
        val llContainer = root.findViewById<View>(LiveIds.rl_live_label_container)
        llContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself so the offset is applied once and later layouts
                // leave the panel where animations put it. Example: a measured height of 600 px
                // sets translationY to 600, just out of view below.
                llContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                llContainer.translationY = llContainer.measuredHeight.toFloat()
            }
        })

        root.setOnClickListener {
            // Acts only when the panel is fully in place. While it is hidden or sliding
            // (translationY not 0), taps are ignored, so a second slide cannot start.
            if (llContainer.translationY == 0.0f) {
                slideOutAndDismiss()
            }
        }

        return root
    }

    override fun onDestroyView() {
        // The presenter is released before the view is torn down.
        presenter.destroy()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // 去掉窗口动画，铺满全屏
        dialog?.window?.setWindowAnimations(0)
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // 拦截 Dialog 返回键行为
        dialog?.setOnKeyListener { d, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event != null &&
                KeyEvent.ACTION_UP == event.action) {
                // Back slides the panel out first. Returning true stops the dialog's default back
                // handling from closing it before the animation ends.
                slideOutAndDismiss()
                true
            } else {
                // 其他按键保持默认处理
                false
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls need the view, so they happen here rather than earlier. Clicks are bound
        // before the presenter starts.
        bindClicks()
        presenter.init()

        val container = view.findViewById<LinearLayout>(LiveIds.rl_live_label_container)
        // The runnable is queued on the container's handler rather than run at once.
        container.post(LabelTranslateRunnable(container))
    }

    fun setLabelAdapter(adapter: LiveCategoryAdapter?) {
        // requireView throws if the view is gone, so call this only between onCreateView and
        // onDestroyView.
        val rv = requireView().findViewById<RecyclerView>(LiveIds.recycler_good_label)

        // 设置一个2列的网格布局
        rv.layoutManager = GridLayoutManager(context, 2)
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        rv.setHasFixedSize(true)
        rv.adapter = adapter
    }

    fun showToast(toast: String) {
        ToastUtils.instance.show(activity, toast, 0)
    }

    override fun dismiss() {
        // 避免在 onSaveInstanceState 之后调用 dismiss 导致崩溃
        dismissAllowingStateLoss()
    }

    private fun bindClicks() {
        requireView().apply {
            findViewById<ImageView>(LiveIds.iv_refresh_label).setOnClickListener { presenter.loadCategories() }
            findViewById<TextView>(LiveIds.tv_submit).setOnClickListener { presenter.confirmCategory() }
        }
    }

    private fun slideOutAndDismiss() {
        val container = requireView().findViewById<LinearLayout>(LiveIds.rl_live_label_container)
        // Slides the panel down by its full measured height, the same offset it started from, and
        // dismisses in onAnimationEnd.
        container.animate().translationY(container.measuredHeight.toFloat()).setListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        dismiss()
                    }
                }).start()
    }
}
