/*
 * Keeps the state of one in-progress call and shows it outside the call screen; clients start it
 * with an integer "action" extra or bind to it in-process. Action 1 records a start time, stores
 * the call type and subscribes to AgoraCallEvent instances on the app event bus. Actions 2 and 3
 * show or hide a notification and a floating overlay button that reopen the call activity, and
 * action 4 reports the call length to analytics and tears down. Bus events, the optional
 * one-second wild-call timer and the background image upload all update the public fields and the
 * app-wide call state. Every Rx subscription is also collected in one CompositeSubscription that
 * is released in onDestroy.
 */
package me.obvenia.obvenia.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bugtags.library.Bugtags;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.AppEventBus;
import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.activity.AgoraAndWebrtcCallInActivity;
import me.obvenia.obvenia.activity.AgoraAndWebrtcCallOutActivity;
import me.obvenia.obvenia.activity.AgoraPayPhoneActivity;
import me.obvenia.obvenia.activity.AgoraReceivePayPhoneActivity;
import me.obvenia.obvenia.activity.AgoraWildCallActivity;
import me.obvenia.obvenia.model.ImageItem;
import me.obvenia.obvenia.model.ImageModel;
import me.obvenia.obvenia.model.LogoutEvent;
import me.obvenia.obvenia.model.agora.AgoraCallBackgroundEvent;
import me.obvenia.obvenia.model.agora.AgoraCallEvent;
import me.obvenia.obvenia.model.agora.AgoraHungUpByServEvent;
import me.obvenia.obvenia.model.agora.AgoraStopCallResponseEvent;
import me.obvenia.obvenia.model.agora.AgoraWildCallLikeEvent;
import me.obvenia.obvenia.model.agora.AgoraWildCallSubstituteEvent;
import me.obvenia.obvenia.model.agora.CallState;
import me.obvenia.obvenia.model.agora.CallType;
import me.obvenia.obvenia.net.ApiClient;
import me.obvenia.obvenia.net.ImageService;
import me.obvenia.obvenia.reactive.scheduler.UiScheduler;
import me.obvenia.obvenia.util.BackgroundUploader;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.util.FileUtil;
import me.obvenia.obvenia.util.image.ImageCompressor;
import me.obvenia.obvenia.widget.FloatCallView;
import me.obvenia.obvenia.widget.ToastUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import rx.schedulers.Schedulers;

public class AgoraCallStateService extends Service {

    /**
     * Returned from onBind so clients in the same process get the service instance itself and can
     * call startWildCallTiming or resetState and read the public fields directly.
     */
    public class LocalBinder extends Binder {
        public AgoraCallStateService getService() {
            return AgoraCallStateService.this;
        }
    }

    private final LocalBinder binder = new LocalBinder();

    /**
     * Holds the bus, timer and upload subscriptions so onDestroy can cancel all of them at once;
     * it is set to null there.
     */
    private rx.subscriptions.CompositeSubscription subscriptions;

    /**
     * Current bus subscription, replaced each time action 1 arrives; it is also inside
     * subscriptions, so onDestroy cancels it even if stopCall never ran.
     */
    private rx.Subscription eventSubscription;

    /**
     * Public per-call flags written by bound clients and by the event handlers; resetState clears
     * all four.
     */
    public boolean hasPendingCall;

    public boolean wildCallLiked;

    public boolean callConnected;

    /**
     * Last tick of the wild-call timer; the first tick is 0, one second after start, so tick 119
     * arrives about 120 s in and tick 179 about 180 s in.
     */
    public long elapsedSeconds;

    // second of wild call timing at which the device vibrates
    public int wildCallMatchTimeout = 119;

    // second of wild call timing at which the call is substituted
    public int wildCallSubstituteTimeout = 179;

    /**
     * Call kind from the "call_activity" extra: 1 to 5 pick the activity in buildCallIntent, 3
     * means a wild call, and 0 means no call, which disables the indicator and the duration
     * report.
     */
    public int callType;

    /**
     * Inserted into the real-call notification text; resetState empties it.
     */
    public String peerName;

    /**
     * Either a file URL for a local image or a remote URL; a finished upload overwrites it with
     * the uploaded image URL.
     */
    public String backgroundUrl;

    /**
     * Wall-clock milliseconds, used only by reportCallDuration.
     */
    private long startTime;

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        subscriptions = new rx.subscriptions.CompositeSubscription();
        log("onCreate");
    }

    /**
     * Counts delivered bus events so an error report shows how many were handled before the stream
     * failed.
     */
    private int eventCount;
    private void subscribeEvents() {
        // Filtering happens before the hop to the main thread, so only call events are posted
        // there; dispatchEvent needs the main thread because it shows toasts and touches the
        // overlay. After onError the stream ends and no events arrive until action 1 subscribes
        // again.
        eventSubscription = AppEventBus.getInstance().toObservable()
                .filter(event -> event instanceof AgoraCallEvent)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        Bugtags.sendException(new Throwable("From initEventHandler : "+eventCount, e));
                    }

                    @Override
                    public void onNext(Object event) {
                        eventCount++;
                        dispatchEvent(event);
                    }
                });
        subscriptions.add(eventSubscription);
    }

    private void unsubscribeEvents() {
        // The null and unsubscribed check lets this run when nothing was ever subscribed, as on
        // the first action 1.
        if ((eventSubscription != null) && !eventSubscription.isUnsubscribed()) {
            eventSubscription.unsubscribe();
            eventSubscription = null;
        }
    }

    /**
     * Each event type is handled independently; types not listed here are ignored.
     */
    protected void dispatchEvent(final Object event) {
        if (event instanceof LogoutEvent) {
            resetCallState();
        } else if (event instanceof AgoraCallBackgroundEvent) {
            handleBackground((AgoraCallBackgroundEvent) event);
        } else if (event instanceof AgoraWildCallLikeEvent) {
            // A like stops the timer, so the substitution at tick 179 never happens for this call.
            wildCallLiked = true;
            stopWildCallTiming();
        }
        // Server notifies hang-up proactively.
        else if (event instanceof AgoraHungUpByServEvent) { 
            ObveniaApp app = (ObveniaApp) getApplication();
            // This local shadows the field: it is the type carried by the server event, and only
            // type 3 is acted on.
            int callType = ((AgoraHungUpByServEvent) event).call_type;
            int stopMatch = ((AgoraHungUpByServEvent) event).stop_match;
            if (callType == 3) {
                // stop_match 1 ends matching and makes the app idle; any other value puts the app
                // back into wild-call matching.
                if (stopMatch == 1) {
                    showToast("你已被多人切换，喝口水歇会再聊吧");
                    app.setCallState(false, CallType.CALL_NONE, CallState.STATE_IDEL);
                } else {
                    app.setCallState(true, CallType.CALL_WILD, CallState.STATE_WILDCALL_MATCHING);
                }
                resetState();
            }
        } else if (event instanceof AgoraStopCallResponseEvent) {
            // Uses the field, so the stop response only makes the app idle for non-wild calls;
            // wild calls change state through the hang-up event or the timer.
            if (callType != 3) {
                ((ObveniaApp)getApplication()).setCallState(false, CallType.CALL_NONE, CallState.STATE_IDEL);
            }
        }
    }

    /**
     * On logout the app state is made idle and stopCall drops the bus subscription, the
     * notification and the overlay, and clears callType.
     */
    private void resetCallState() {
        ObveniaApp app = (ObveniaApp) getApplication();
        app.onLogout();
        app.setCallState(false, CallType.CALL_NONE, CallState.STATE_IDEL);
        stopCall();
    }

    private void handleBackground(final AgoraCallBackgroundEvent event) {
        // A local file wins over a remote URL; if the file is missing and the URL is empty,
        // backgroundUrl keeps its old value.
        if (FileUtil.exists(event.localPath)) {
            backgroundUrl = DensityUtil.toFileUrl(event.localPath);
            // The upload runs asynchronously and later replaces the file URL set just above with
            // the uploaded image's URL.
            if (event.needUpload) {
                uploadBackground(event.localPath);
            }
        } else if (!TextUtils.isEmpty(event.backgroundUrl)) {
            backgroundUrl = event.backgroundUrl;
        }
        log("agoraCallEvent bg="+backgroundUrl);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service; START_NOT_STICKY below
        // means it is not recreated after being killed.
        if (intent != null) {
            int action = intent.getIntExtra("action", 0);
            log("onStartCommand action=" + action);
            switch (action) {
                case 1:
                    // markCallStart runs before callType is read from the intent, so the start
                    // time is taken only when no call type is recorded yet. A repeated action 1
                    // during a call keeps the original start.
                    markCallStart();
                    onCallActivityIntent(intent);
                    break;

                case 2:
                    showCallIndicator();
                    break;

                case 3:
                    hideCallIndicator();
                    break;

                case 4:
                    // Must come before stopCall, which zeros callType; in the other order the
                    // report would see type 0 and skip.
                    reportCallDuration();
                    stopCall();
                    break;

                default:
                    break;
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");

        if (subscriptions != null && !subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
        // Removing the overlay here keeps the window manager from holding a view of a destroyed
        // service.
        cancelNotification();
        removeFloatView();
    }

    /**
     * umeng call stats
     */

    private void markCallStart() {
        if (callType == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    private void reportCallDuration() {
        // Type 0 means action 1 never set a type, so the stored time is discarded. Example:
        // startTime 10,000 and now 105,400 give 95,400 ms, reported as 95 seconds. Types 4 and 5
        // send nothing.
        if (callType == 0) {
            startTime = 0L;
            return;
        }
        long duration = System.currentTimeMillis() - startTime;
        Map<String, String> callMap = new HashMap<>();
        if (callType == 3) {
            callMap.put("type", "wildcall");
            MobclickAgent.onEventValue(this, "umeWildCall", callMap, (int) (duration/1000L));
        } else if (callType == 1 ||
                callType == 2) {
            callMap.put("type", "realcall");
            MobclickAgent.onEventValue(this, "umeRealCall", callMap, (int) (duration/1000L));
        }
    }

    /**
     * show indicator at top-left while actively in calls
     */

    private void onCallActivityIntent(Intent intent) {
        // Unsubscribing first ensures a repeated action 1 leaves only one bus subscription
        // delivering each event.
        callType = intent.getIntExtra("call_activity", 0);
        unsubscribeEvents();
        subscribeEvents();
    }

    /**
     * Hiding keeps the overlay instance as GONE so the next show only makes it visible again;
     * stopCall removes it for good.
     */
    private void showCallIndicator() {
        showNotification();
        showFloatView();
    }

    private void hideCallIndicator() {
        cancelNotification();
        hideFloatView();
    }

    private void stopCall() {
        unsubscribeEvents();
        cancelNotification();
        removeFloatView();
        clearNotificationState();
    }

    // ------ notification
    private int notificationId;

    /**
     * Returns null for callType 0 or any value outside 1 to 5; callers treat null as there being
     * no call to return to.
     */
    private Intent buildCallIntent() {
        Intent callIntent = new Intent();
        switch (callType) {
            case 1:
                callIntent.setClass(this, AgoraAndWebrtcCallInActivity.class);
                break;
            case 2:
                callIntent.setClass(this, AgoraAndWebrtcCallOutActivity.class);
                break;
            case 3:
                callIntent.setClass(this, AgoraWildCallActivity.class);
                break;
            case 4:
                callIntent.setClass(this, AgoraReceivePayPhoneActivity.class);
                break;
            case 5:
                callIntent.setClass(this, AgoraPayPhoneActivity.class);
                break;
            default:
                callIntent = null;
                break;
        }
        return callIntent;
    }

    /**
     * The text comes from the app-wide CallType rather than the callType field; call types other
     * than wild and real give empty text.
     */
    private void showNotification() {
        Intent intent = buildCallIntent();
        if (intent == null) return;
        String notificationContent = "";
        CallType callType = ObveniaApp.getInstance().getCallType();
        switch (callType) {
            case CALL_WILD:
                notificationContent = "正在匿名聊";
                break;
            case CALL_REAL:
                notificationContent = getString(R.string.you_are_calling_with_whom, peerName);
                break;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its intent
        // with the newest call activity.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .a(notificationContent)
                .setSmallIcon(R.drawable.ic_notification)
                .a(true)
                .setContentIntent(pendingIntent);

        // The id is kept in a field so cancelNotification and clearNotificationState refer to the
        // notification shown last.
        notificationId = String.valueOf(System.currentTimeMillis()).hashCode();
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(notificationId, mBuilder.a());
    }

    private void cancelNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(notificationId);
    }

    // ------ float view
    private FloatCallView floatView;

    private void hideFloatView() {
        if (floatView != null && floatView.getVisibility() != View.GONE) {
            floatView.setVisibility(View.GONE);
        }
    }

    /**
     * Built once and then reused. A 66 dp square is placed at the left edge, halfway down the
     * screen; on a 1920 px tall screen y is 960. TYPE_TOAST is used from API 19 and
     * TYPE_SYSTEM_ALERT below it.
     */
    private void showFloatView() {
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
        } else {
            try {
                int size = DensityUtil.dp2px(this, 66f);
                floatView = new FloatCallView(getApplicationContext());
                floatView.setImageResource(R.drawable.ic_call_back);
                floatView.setOnClickListener(view -> onFloatViewClick(view));
                WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                if (Build.VERSION.SDK_INT >= 19) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                //悬浮窗口像素格式
                layoutParams.format = PixelFormat.RGBA_8888;
                //悬浮窗口不获取焦点
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                //接收悬浮窗口之外的触摸事件
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                //悬浮窗可以扩展到屏幕之外
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                //悬浮窗口透明度
                layoutParams.alpha = 1f;
                //悬浮窗口对齐方式  左上角
                layoutParams.gravity = Gravity.START | Gravity.TOP;
                //悬浮窗初始位置 x,y
                layoutParams.x = 0;
                layoutParams.y = DensityUtil.getScreenHeight(this)/2;
                //悬浮view窗口的长宽
                layoutParams.width = size;
                layoutParams.height = size;
                // The view receives the window manager and its layout params before it is added to
                // the window.
                floatView.setParams(windowManager, layoutParams);
                windowManager.addView(floatView, layoutParams);
            } catch (Exception e) {
                // Any failure while creating or adding the overlay is only printed;
                // removeFloatView's parent check then avoids removing a view that was never
                // attached.
                e.printStackTrace();
            }
        }
    }

    /**
     * If the call type has been cleared the button is removed, because there is no screen left to
     * open.
     */
    void onFloatViewClick(View v) {
        Intent intent = buildCallIntent();
        if (intent == null) {
            removeFloatView();
        } else {
            // A service is not an activity, so the activity must be started in a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void removeFloatView() {
        // A view that is not attached is only dropped, since removeView needs a view that was
        // added.
        if (floatView != null && floatView.getParent() != null) {
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(floatView);
        }
        floatView = null;
    }

    // ------ upload bg (start)

    private void showToast(String message) {
        ToastUtil.show(this, message, Toast.LENGTH_SHORT);
    }

    /**
     * Compresses the image, uploads it, posts the new URL to the chat-call background endpoint,
     * then calls BackgroundUploader with the same URL. Any stage's error ends the chain in one
     * onError that reports it and shows a failure toast.
     */
    private void uploadBackground(String bgPath) {
        if (TextUtils.isEmpty(bgPath)) {
            showToast("上传失败");
            return;
        }

        rx.Subscription subscription =
            ImageCompressor.compress(bgPath)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap(new rx.functions.Func1<ImageItem, rx.Observable<ImageModel>>() {
                    @Override
                    public rx.Observable<ImageModel> call(ImageItem imageItem) {
                        // The uploaded file is the compressed item's sourcePath, not the caller's
                        // original path.
                        return ImageService.getInstance().upload(AgoraCallStateService.this, imageItem.sourcePath, "1");
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new rx.functions.Func1<ImageModel, rx.Observable<JSONObject>>() {
                    @Override
                    public rx.Observable<JSONObject> call(final ImageModel model) {
                        // backgroundUrl changes here, before the server post succeeds, so it keeps
                        // the new URL even if a later stage fails.
                        backgroundUrl = model.image_url;
                        ArrayList<NameValuePair> parameters = new ArrayList<>();
                        parameters.add(new BasicNameValuePair("url", model.image_url));
                        return ApiClient.post(
                            AgoraCallStateService.this, parameters, "v1.0/chatcall/background");
                    }
                })
                .flatMap(new rx.functions.Func1<JSONObject, rx.Observable<Boolean>>() {
                    @Override
                    public rx.Observable<Boolean> call(JSONObject callBg) {
                        return BackgroundUploader.updateBackground(backgroundUrl);
                    }
                })
                .observeOn(UiScheduler.get())
                .subscribe(new rx.Subscriber<Boolean>() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        Bugtags.sendException(new Throwable("From compressAndUploadBg", e));
                        showToast("上传失败");
                    }

                    @Override
                    public void onNext(Boolean userUpdate) {}
                });
        // Added to the shared set so onDestroy cancels an upload that is still running.
        subscriptions.add(subscription);
    }

    // ------ (end)


    // ------ timing & vibrating
    private rx.Subscription timingSubscription;

    /**
     * Ticks run on the main thread, so the state change and the bus post happen there.
     */
    public void startWildCallTiming() {
        timingSubscription = rx.Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Long>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        Bugtags.sendException(new Throwable("From startWildCallTiming", e));
                    }

                    @Override
                    public void onNext(Long num) {
                        elapsedSeconds = num;
                        if (num == wildCallMatchTimeout) {
                            vibrate2();
                        } else if (num == wildCallSubstituteTimeout) {
                            // The timer cancels itself at the substitute tick, so it never fires
                            // again; stopWildCallTiming's isUnsubscribed check covers the field
                            // still pointing to it.
                            if (!isUnsubscribed()) {
                                unsubscribe();
                            }
                            ObveniaApp app = (ObveniaApp) getApplication();
                            // The app goes back to wild-call matching before the substitute event
                            // is posted.
                            app.setCallState(true, CallType.CALL_WILD, CallState.STATE_WILDCALL_MATCHING);
                            AppEventBus.getInstance().post(new AgoraWildCallSubstituteEvent(102));
                        }
                    }
                });
        subscriptions.add(timingSubscription);
    }

    public void stopWildCallTiming() {
        if ((timingSubscription != null) && !timingSubscription.isUnsubscribed()) {
            timingSubscription.unsubscribe();
            timingSubscription = null;
        }
    }

    /**
     * The pattern alternates wait and vibrate times in milliseconds: wait 100, vibrate 500, wait
     * 100, vibrate 500. The -1 means the pattern plays once.
     */
    private void vibrate2() {
       ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{100,500,100,500},-1);//震动
    }
    // ------ (end)

    public void resetState() {
        // Clears only the per-call public state and stops the timer; callType, the notification
        // and the overlay are left for stopCall.
        hasPendingCall = false;
        wildCallLiked = false;
        callConnected = false;
        elapsedSeconds = 0;
        peerName = "";
        backgroundUrl = "";
        stopWildCallTiming();
    }

    private void clearNotificationState() {
        // With callType 0, buildCallIntent returns null and reportCallDuration skips the report
        // until action 1 sets a type again.
        notificationId = 0;
        callType = 0;
    }

    private void log(String msg) {
    }

}
