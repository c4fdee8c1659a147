/*
 * Sets the loading layout's caption for each page state by casting the given binding to
 * LoadingLayoutBinding. Only the loading state shows text; the empty, failed, no-network and
 * uploading states clear it.
 */
package app.ui.loading

import androidx.databinding.ViewDataBinding
import app.call.core.databinding.LoadingLayoutBinding

/**
 * Implement {@link StatusLayoutManager.StatusListener} for custom loading state
 */
class LoadingStateBinder : StatusLayoutManager.StatusListener {
    fun setLoading(dataBinding: ViewDataBinding) {
        // If the binding is of any other type, the cast yields null and the call changes nothing.
        val binder = dataBinding as? LoadingLayoutBinding
        // 初始界面提示显示
        binder?.tvLoading?.text = "正在拼命加载..."
    }

    fun setEmpty(dataBinding: ViewDataBinding) {
        val binder = dataBinding as? LoadingLayoutBinding
        binder?.tvLoading?.text = ""
    }

    fun setLoadingFailed(dataBinding: ViewDataBinding) {
        val binder = dataBinding as? LoadingLayoutBinding
        // 加载失败
        binder?.tvLoading?.text = ""
    }

    fun setEmptyNoNet(dataBinding: ViewDataBinding) {
        val binder = dataBinding as? LoadingLayoutBinding
        // 没网络
        binder?.tvLoading?.text = ""
    }

    fun setUploading(dataBinding: ViewDataBinding) {
        val binder = dataBinding as? LoadingLayoutBinding
        binder?.tvLoading?.text = ""
    }

}
