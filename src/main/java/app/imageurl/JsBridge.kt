/*
 * Exposes methods to a WebView's JavaScript and turns the calls into work on a host activity held
 * through a weak reference. Calls that touch the activity go through runOnActivity, which posts to
 * the UI thread and drops the call if the activity is gone. Calls carrying string arguments first
 * pass runWithPermissions, which skips the work when any argument is null or empty. Plain getters
 * answer straight from AppConfig and UserSession. Navigation, sharing, wallet and call hooks are
 * open no-ops that a subclass overrides, and small action classes hold the per-call arguments for
 * posted blocks.
 */
package app.imageurl

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.JavascriptInterface
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.call.common.AppConfig
import app.call.common.AppState
import app.call.common.UserSession
import app.download.PermissionUtils
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * { tag: 用于webview的js交互}
 */
abstract class JsBridge<T:BaseActivity>(activity: T) {
    val activityRef = WeakReference(activity)
    /**
     * Read once at construction; the bridge's own calls read activityRef instead.
     */
    val activity = activityRef.get()

    //直播部分
    //-----------------------------------------------------------------------------------------通用方法

    @JavascriptInterface
    fun closeWebView(){
        // JavaScript interface methods run on a WebView thread, not the UI thread, so activity
        // work is posted rather than run here.
        runOnActivity(CloseActivityAction)
    }

    @JavascriptInterface
    fun setWebViewTitle(title:String?){
        runOnActivity(SetTitleAction(title))
    }

    @JavascriptInterface
    fun requestPermission(type: Int){
        runOnActivity(PermissionRequestAction(type))
    }

    @JavascriptInterface
    fun onBackPressed(stop:Boolean){
        // Delegated on the calling thread without posting, so an override must move any view work
        // to the UI thread itself.
        onBackPressed2(stop)
    }

    /**
     * { tag: 字面意思，在新开的webview里面打开}
     */
    @JavascriptInterface
    fun openNewWebView(url:String?){
        // A null or empty url stops in the guard, which is what the url!! inside the block depends
        // on.
        runWithPermissions(arrayOf(url)){
            onOpenNewWebView(url!!)
        }
    }

    //-----------------------------------------------------------------------------------------

    /**
     * { tag: 跳转到指定用户的个人主页}
     */
    @JavascriptInterface
    fun goUserPage(userId:String?){
        if(userId!=null){
            // A userId that is not an integer, such as "12a", is ignored silently; "42" opens user
            // 42 with no extra and type 0.
            val uid= userId.toIntOrNull()
            if(uid!=null){
                onUserPage(uid,null,0)
            }
        }
    }

    /**
     * { tag: 跳转到指定用户的个人主页}
     */
    @JavascriptInterface
    fun goUserPage(userId:String?,extra:String?){
        if(userId!=null){
            val uid= userId.toIntOrNull()
            if(uid!=null){
                // extra reaches onUserPage as its title argument.
                onUserPage(uid,extra,0)
            }
        }
    }

    /**
     * { tag: 跳转到指定用户的个人主页}
     */
    @JavascriptInterface
    fun goUserPage(userId:String?,extra:String?,type:String?){
        if(userId!=null){
            val uid= userId.toIntOrNull()
            if(uid!=null){
                // A missing or non-numeric type, such as "x", becomes 0, the same value the
                // shorter overloads pass.
                val typeInt=type?.toIntOrNull() ?: 0
                onUserPage(uid,extra,typeInt)
            }
        }
    }

    /**
     * { tag: 跳转录制界面直播}
     */
    @JavascriptInterface
    fun goLive(liveId:String?,is720:String?,type:String?){
        runWithPermissions(arrayOf(liveId)){
            // type defaults to 0 when missing or non-numeric and arrives at onGoLive as its roomId
            // parameter; is720 is passed on unchecked and may be null.
            val liveType=type?.toIntOrNull() ?: 0
            onGoLive(liveId!!,is720,liveType)
        }
    }

    /**
     * { tag: 跳转到钱包界面}
     */
    @JavascriptInterface
    fun goWallet(){
        onWallet()
    }

    /**
     * { tag: 获取版本号}
     */
    @JavascriptInterface
    fun getVersionCode():String{
        return AppConfig.versionCode
    }

    /**
     * { tag: 获取版本名}
     */
    @JavascriptInterface
    fun getVersionName():String{
        return AppConfig.versionName
    }

    /**
     * { tag: 获取渠道包名}
     */
    @JavascriptInterface
    fun getAppChannel():String{
        return AppConfig.flavor
    }

    /**
     * { tag: 获取client参数}
     */
    @JavascriptInterface
    fun getAppClient():Int{
        return AppConfig.clientApp.toInt()
    }

    @JavascriptInterface
    fun goBrowser(url:String?){
        runWithPermissions(arrayOf(url)){
            runOnActivity {
                val intent= Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Started in a new task, then the current activity is finished right after the
                // view intent is launched.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.startActivity(intent)
                it.finish()
            }
        }
    }

    /**
     * { tag: 获取用户的token}
     */
    @JavascriptInterface
    fun getAuthToken():String{
        return UserSession.getAccessToken()
    }

    /**
     * { tag: 获取用户的id}
     */
    @JavascriptInterface
    fun getUserId():Int{
        return UserSession.userId
    }

    /**
     * { tag: 分享}
     */
    @JavascriptInterface
    fun share(property:String?){
        runWithPermissions(arrayOf(property)){
            onShareProperty(property!!,0)
        }
    }

    /**
     * { tag: 分享}
     */
    @JavascriptInterface
    fun share(property:String?,type:Int){
        runWithPermissions(arrayOf(property)){
            onShareProperty(property!!,type)
        }
    }

    /**
     * { tag: 用数据属性分发事件}
     */
    @JavascriptInterface
    fun trackEvents(eventName:String?,properties:String?){
        // Both the name and the properties must be non-empty. The action then runs on the calling
        // thread, not the UI thread.
        runWithPermissions(arrayOf(eventName,properties),TrackEventAction(properties,eventName))
    }

    /**
     * { tag: 注销}
     */
    @JavascriptInterface
    open fun closeAccount(){}

    //------------------------------------直播------------------------------------------------------

    /**
     * { tag: 发起匿名电话}
     */
    @JavascriptInterface
    fun goAnonyCall(){
        onAnonyCall()
    }

    /**
     * { tag: 复制内容到剪贴板}
     */
    @JavascriptInterface
    fun copyToClipper(copy: String?) {
        runWithPermissions(arrayOf(copy)){
            runOnActivity {
               val clipboard = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val cv = ClipData.newPlainText(null, copy)
                // The clip carries no label, only the copied text.
                clipboard.setPrimaryClip(cv)
            }
        }
    }

    /**
     * 拨打电话
     */
    @JavascriptInterface
    fun doPhoneCall(phone: String?) {
        runWithPermissions(arrayOf(phone)){
            runOnActivity {
                // Without CALL_PHONE the request goes out with code MY_PERMISSIONS_TEL and the
                // call is not retried here, so the page has to call again after a grant.
                if (!PermissionUtils.checkPermissions(it,
                        Manifest.permission.CALL_PHONE)) {
                    ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.CALL_PHONE), MY_PERMISSIONS_TEL)
                } else {
                    val intent = Intent()
                    intent.action = Intent.ACTION_CALL
                    intent.data = Uri.parse("" + phone)
                    it.startActivity(intent)
                }
            }
        }
    }

    /**
     * 充值接口
     * @param orderId  订单id
     * @param payWay  下单手机类型
     */
    @JavascriptInterface
    open fun doRecharge(orderId:String?, payWay:Int){

    }

    /**
     * { tag: 同步钱包}
     */
    @JavascriptInterface
    open fun syncWallet(walletType:Int, money:Int){}

    /**
     * 获取当前的房间id
     */
    @JavascriptInterface
    open fun getRoomId(): String? {
        return null
    }

    //直播结束-----------------------------------------------------------------------------------------

    protected class TrackEventAction(private val json: String?, private val eventName: String?):()->Unit{
        override fun invoke() {
            try {
                // The properties string must parse as a JSON object; a JSONException drops the
                // event without any log.
                val sensorData = JSONObject(json)
                SensorsDataAPI.sharedInstance(AppState.context).track(eventName,sensorData)
            } catch (e: JSONException) {
            }
        }
    }

    /**
     * Hooks called by the interface methods above; each does nothing unless a subclass overrides
     * it.
     */
    protected open fun onWallet(){}
    protected open fun onShareProperty(property:String,type:Int){}
    protected open fun onUserPage(userId:Int,title:String?,roomId:Int){}
    protected open fun onBackPressed2(stop:Boolean){}
    protected open fun onAnonyCall(){}
    protected open fun onOpenNewWebView(url:String){

    }

    fun runOnActivity(block:(BaseActivity)->Unit){
        // Read at call time, so once the activity has been collected the call becomes a no-op.
        val activity=activityRef.get()
        if(activity != null){
            activity.runOnUiThread(ActivityTask(activity, block))
        }
    }

    // 任一参数为空时不执行 block
    private fun runWithPermissions(permissions:Array<out String?>,block:()->Unit){
        val emptyList= ArrayList<CharSequence?>()
        permissions.forEach {
            if(it.isNullOrEmpty()){
                emptyList+=it
            }
        }
        // forEach is inline, so this return leaves runWithPermissions itself. For example,
        // arrayOf("a", "") collects one empty value and block is skipped; when nothing is
        // collected, block runs once.
        emptyList.forEach {
            return
        }
        block()
    }

    /**
     * 跳转直播
     * @param liveId 主播Id
     * @param is720 是否是高清
     * @param roomId 试看房间号
     */
    protected open fun onGoLive(liveId:String,is720:String?,roomId:Int){

    }

    /**
     * Holds a strong reference to the activity until the posted block has run.
     */
    private class ActivityTask(private val activity:BaseActivity,private val block:(BaseActivity)->Unit):Runnable{
        override fun run() {
           block(activity)
        }
    }

   private object CloseActivityAction:(BaseActivity)->Unit{
        override fun invoke(p1: BaseActivity) {
           // RESULT_OK is set before finish so the launching screen receives it.
           p1.setResult(Activity.RESULT_OK)
            p1.finish()
        }
    }

    private class SetTitleAction(private val title:String?):(BaseActivity)->Unit{
        override fun invoke(p1: BaseActivity) {
           p1.title=title
        }
    }

    private class PermissionRequestAction(private val type:Int):(BaseActivity)->Unit{
        override fun invoke(p1: BaseActivity) {
            val activity=p1
            // Types 1 to 3 map to a request code; any other type gives null and nothing is
            // requested.
            val result= when(type){
                CAMERA->{
                    MY_PERMISSIONS_CAMERA to  ""
                }
                RECORD_AUDIOS->{
                    MY_PERMISSIONS_AUDIO to  ""
                }
                CAMERA_AUDIO->{
                    MY_PERMISSIONS_CAMERA_AUDIO to  ""
                }
                else -> null
            }
            result?.let { (code, permission) ->
                if (ContextCompat.checkSelfPermission(activity,
                        permission)
                    != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(activity, arrayOf(), code)
            }
        }
    }

    companion object {
        /**
         * Type values a page passes to requestPermission.
         */
        private const val CAMERA = 1
        private const val RECORD_AUDIOS = 2
        private const val CAMERA_AUDIO = 3

        /**
         * Request codes handed to requestPermissions, returned in the activity's permission result
         * callback.
         */
        private const val MY_PERMISSIONS_TEL = 2306
        private const val MY_PERMISSIONS_AUDIO = 2307
        private const val MY_PERMISSIONS_CAMERA_AUDIO = 2308
        private const val MY_PERMISSIONS_CAMERA = 2310
    }

}
