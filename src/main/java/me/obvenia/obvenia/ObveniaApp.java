/*
 * Sets up process-wide state in a fixed order in onCreate. First come the static instance and
 * AppState's context, then AppConfig from system properties and the package info. Next come a log
 * tree chosen by the debug flag, two activity lifecycle trackers and the module services. Last
 * comes a subscription that refreshes version info whenever a VersionEvent is posted. initSdk is
 * left for later, and ForegroundCallbacks counts started activities to tell foreground from
 * background for AppState.
 */
package me.obvenia.obvenia;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.call.common.AppConfig;
import app.call.common.AppState;
import app.download.PreferenceStore;
import app.im.ImServiceImpl;
import app.imageurl.BaseViewModel;
import app.lark.LarkServiceImpl;
import app.live.core.LiveRouterImpl;
import app.log.ReleaseLogTree;
import app.moments.MomentsNavigatorImpl;
import app.navigation.ActivityNavigator;
import app.net.api.ApiManager;
import app.rx.RxBus;
import app.service.ServiceRegistry;
import app.user.UserServiceImpl;
import call.nav.CallLauncher;
import com.bumptech.glide.Glide;
import com.xiaomi.mipush.sdk.MiPushClient;
import io.reactivex.rxjava3.schedulers.Schedulers;
import me.zennerel.core.device.DeviceHelper;
import me.zennerel.model.event.VersionEvent;
import timber.log.Timber;

/**
 * The Application: fills at process start the state that the other classes expect filled (the
 * context in AppState, the AppConfig values, the log tree, the activity trackers, the modules'
 * services in ServiceRegistry).
 * The API host comes from the setting "obvenia.api.host", the TCP server from "obvenia.tcp.host",
 * the distribution channel from "obvenia.channel" (system properties; the main channel by default).
 */
public class ObveniaApp extends Application {

    /**
     * Set in onCreate and never cleared; null only before onCreate has run.
     */
    public static ObveniaApp instance;

    public static ObveniaApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppState.INSTANCE.initContext(this);
        initConfig();
        if (AppConfig.INSTANCE.isDebugMode()) {
            Timber.plant(new Timber.DebugTree());
        } else {
            Timber.plant(new ReleaseLogTree());
        }
        registerActivityLifecycleCallbacks(BaseViewModel.Companion.getSharedStore());
        registerActivityLifecycleCallbacks(new ForegroundCallbacks());
        registerServices();
        watchVersion();
    }

    /**
     * Each VersionEvent reads the version on offer again (v1/sys/settings/version), keeps it for
     * the settings screen's update check and the "me" badge, and posts it (UpdateInfo).
     */
    private void watchVersion() {
        // From the first operator on, work runs on the io scheduler, so requests and preference
        // writes stay off the posting thread. onErrorComplete turns a failed request into no
        // result, so one failure skips that event without ending the stream. The subscription is
        // never disposed and lasts for the process.
        RxBus.INSTANCE.toObservable(VersionEvent.class)
                .observeOn(Schedulers.io())
                .flatMap(event -> ApiManager.INSTANCE.getApiService().getVersionInfo().onErrorComplete())
                .subscribe(info -> {
                    PreferenceStore.putInt(this, "minVersion", info.getMinVersion());
                    PreferenceStore.putInt(this, "targetVersion", info.getTargetVersion());
                    RxBus.INSTANCE.post(info);
                });
    }

    private void registerServices() {
        // Each module's entry point goes into ServiceRegistry here, so modules reach one another
        // through the registry; a service read before onCreate gets this far is unset.
        ServiceRegistry.INSTANCE.setMainService(new ActivityNavigator());
        ServiceRegistry.INSTANCE.setLiveService(new LiveRouterImpl());
        ServiceRegistry.INSTANCE.setImService(new ImServiceImpl());
        ServiceRegistry.INSTANCE.setCallService(new CallLauncher());
        ServiceRegistry.INSTANCE.setMomentService(new MomentsNavigatorImpl());
        ServiceRegistry.INSTANCE.setUserService(new UserServiceImpl());
        ServiceRegistry.INSTANCE.setLarkService(new LarkServiceImpl());
    }

    private void initConfig() {
        AppConfig.defaultHost = System.getProperty("obvenia.api.host", "http://localhost:8080/");
        AppConfig.defaultTcp = System.getProperty("obvenia.tcp.host", "localhost:8900");
        AppConfig.wxAppId = "YOUR_WX_APP_ID";
        AppConfig.wxAppSecret = "YOUR_WX_APP_SECRET";
        AppConfig.qqAppId = "YOUR_QQ_APP_ID";
        AppConfig.clientApp = "1"; // the client the web pages ask for: Android, platform 1
        AppConfig.clientId = "YOUR_CLIENT_ID";
        AppConfig.clientSecret = "YOUR_CLIENT_SECRET";
        AppConfig.flavor = System.getProperty("obvenia.channel", "official");
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // String.valueOf turns a null versionName into the text "null" rather than failing;
            // versionCode is the int as text, e.g. "37".
            AppConfig.versionName = String.valueOf(info.versionName);
            AppConfig.versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package can't be found, both fields become empty strings, never null.
            AppConfig.versionName = "";
            AppConfig.versionCode = "";
        }
    }

    /**
     * Runs once the splash has its permissions: the device id needs the phone-state permission.
     * Push comes through Xiaomi's MiPush (XiaoMiReceiver), on Huawei phones through HMS (the splash
     * connects it).
     */
    public void initSdk() {
        AppConfig.INSTANCE.setDeviceId(DeviceHelper.INSTANCE.getDeviceId());
        if (!DeviceHelper.isHuawei()) {
            MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }
    }

    /**
     * Drops the images Glide holds in memory and on disk (its photo cache, which the settings
     * screen counts in the cache size); the settings screen clears the cache folder itself.
     */
    public void clearCaches() {
        Glide.get(this).clearMemory();
        // Glide needs clearMemory on the main thread and clearDiskCache off it, so only the disk
        // part goes to the io scheduler.
        Schedulers.io().scheduleDirect(() -> Glide.get(this).clearDiskCache());
    }

    public boolean isForeground() {
        return AppState.INSTANCE.isForeground();
    }

    /** Keeps AppState's foreground flag and top activity. */
    private static class ForegroundCallbacks implements ActivityLifecycleCallbacks {
        /**
         * A count rather than a flag keeps the app in the foreground during a switch: A starts
         * (1), B starts (2), A stops (1), so the app is still in front.
         */
        private int started;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
            AppState.INSTANCE.setForeground(true);
            AppState.INSTANCE.setInBackground(false);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only a resume updates the top activity; pause and destroy leave it as it was.
            AppState.INSTANCE.setTopActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Clamped at 0, so a stop without a matching start cannot drive the count negative.
            started = Math.max(0, started - 1);
            if (started == 0) {
                AppState.INSTANCE.setForeground(false);
                AppState.INSTANCE.setInBackground(true);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
