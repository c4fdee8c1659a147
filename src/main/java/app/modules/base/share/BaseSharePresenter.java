/*
 * Holds what every share presenter needs: a WeChat API registered under the app id, client checks,
 * the share URL, the current channel and the files to delete afterwards. The ShareEvent
 * subscription made in the constructor is the only path by which a finished share reaches
 * onShareResult, and it answers only while a channel is set. A subclass sets the channel before it
 * sends. cancelShare must come last, because it ends the subscription for good.
 */
package app.modules.base.share;

import android.app.Activity;
import android.content.Context;

import com.sina.weibo.sdk.WbSdk;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.call.common.AppConfig;
import app.constants.ShareChannel;
import app.constants.TaskResult;
import app.imageurl.BasePresenter;
import app.rx.RxBus;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import me.zennerel.model.event.live.ShareEvent;
import timber.log.Timber;

/**
 * Base of the share presenters (live room, live statistics, recorded video, lark rank). It holds
 * the WeChat API, tells whether the WeChat, QQ and Weibo clients are installed, keeps the share
 * URL and the channel of the share under way, and turns the ShareEvent that the entry activities
 * post when a share ends (0 success, -1 cancel, anything else failure) into
 * {@link #onShareResult(TaskResult)} for the presenter whose share is under way.
 *
 * @param <T> the view: the activity or dialog that shows the share entries
 */
public abstract class BaseSharePresenter<T> extends BasePresenter<T> {

    /**
     * The application context, not the activity, is used for the SDK calls.
     */
    private final Context context;

    private final IWXAPI wxApi;

    private String shareUrl;

    private ShareChannel shareChannel;

    private final List<File> tempFiles = new ArrayList<>();

    private Disposable shareResults;

    public BaseSharePresenter(T view, Activity activity) {
        super(view);
        context = activity.getApplicationContext();
        // The API is registered right after creation, before any share can be sent through it.
        wxApi = WXAPIFactory.createWXAPI(context, AppConfig.wxAppId, true);
        wxApi.registerApp(AppConfig.wxAppId);
        // The subscription is kept in its own field as well as in the disposables, so that
        // cancelShare can end it first.
        shareResults = RxBus.getDefault().toObservable(ShareEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // Only a share this presenter started (its channel is set just before it is
                    // sent) is answered.
                    if (shareChannel == null) {
                        return;
                    }
                    // For example, result 0 gives SUCCESS, -1 gives CANCEL, and 2 or any other
                    // value gives FAILED.
                    if (event.result == 0) {
                        onShareResult(TaskResult.SUCCESS);
                    } else if (event.result == -1) {
                        onShareResult(TaskResult.CANCEL);
                    } else {
                        onShareResult(TaskResult.FAILED);
                    }
                }, Timber::e);
        getDisposables().add(shareResults);
    }

    /** The view under the name the share presenters use. */
    public T getMView() {
        return getView();
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * The URL set with setShareUrl, before which a subclass that answers getShareUrl with the
     * page's own part (a live id) puts that part.
     */
    public String getBaseUrl() {
        // Null becomes an empty string, so callers can append to it.
        return shareUrl == null ? "" : shareUrl;
    }

    /** The channel of the share under way; null before the first share. */
    public ShareChannel getShareChannel() {
        return shareChannel;
    }

    public void setShareChannel(ShareChannel shareChannel) {
        this.shareChannel = shareChannel;
    }

    public boolean isWeChatInstalled() {
        return wxApi.isWXAppInstalled();
    }

    public boolean isQqInstalled() {
        Object view = getView();
        // When the view is not an Activity, null is passed to the QQ check.
        Activity activity = view instanceof Activity ? (Activity) view : null;
        return Tencent.createInstance(AppConfig.qqAppId, context).isSupportSSOLogin(activity);
    }

    public boolean isWeiboInstalled() {
        return WbSdk.isWbInstall(context);
    }

    /** Keeps a file written for a share, to be deleted by clearTempFiles. */
    public void addTempFile(File file) {
        tempFiles.add(file);
    }

    /** Deletes the files kept with addTempFile. */
    public void clearTempFiles() {
        for (File file : tempFiles) {
            // A file that no longer exists is skipped. One that cannot be deleted is only logged,
            // and is still dropped from the list.
            if (file.exists() && !file.delete()) {
                Timber.w("could not delete %s", file);
            }
        }
        tempFiles.clear();
    }

    /**
     * The share view is closing: the result of a share under way is no longer answered, pending
     * image loads stop and the temporary files go.
     */
    public void cancelShare() {
        // The event subscription is ended and the channel cleared first, so no late ShareEvent
        // reaches onShareResult during teardown. The constructor is the only place that
        // subscribes, so this presenter answers no later shares.
        shareResults.dispose();
        shareChannel = null;
        dispose();
        clearTempFiles();
    }

    /**
     * 分享到微信
     *
     * @param scene SendMessageToWX.Req.WXSceneSession (chat) or WXSceneTimeline (moments)
     */
    public abstract void shareToWeChat(int scene);

    /** The outcome of the share under way, reported by the client's entry activity. */
    public abstract void onShareResult(TaskResult result);
}
