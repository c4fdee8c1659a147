package app.ui.loading

/**
 * 这个类用来声明不同状态下的页面加载状态
 */
enum class LoadStatus(val value: Int) {

    /**
     * 正在加载
     */
    STATUS_LOADING(1),

    /**
     * 页面加载成功
     */
    STATUS_LOAD_SUCCESS(2),

    /**
     * 加载失败
     */
    STATUS_LOAD_FAILED(3),

    /**
     * 加载到没有数据
     */
    STATUS_EMPTY_DATA(4),

    /**
     * 没有网络
     */
    STATUS_NO_NET(5),

    /**
     * 上传文件过程中
     */
    STATUS_UPLOADING(6)

}
