/*
 * A base class for presenters. It keeps the screen behind a WeakReference, so a presenter that
 * outlives its screen does not keep the screen in memory. It collects every RxJava subscription in
 * one CompositeDisposable, which onDestroy clears. Most accessors are plain aliases for these two
 * fields, so subclasses that use different names share the same view and the same set. The user
 * helpers read UserDao and deliver on the main thread. Permission answers flow into
 * onRequestPermissionsResult, which reports to analytics and then calls onPermissionGranted
 * (forwarding to onPermissionResult) or onPermissionDenied.
 */
package app.imageurl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

import app.cache.user.UserDao;
import app.call.common.AppState;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import me.zennerel.model.data.user.PWUser;
import me.zennerel.model.data.user.UserBrief;
import timber.log.Timber;

/**
 * Base of the presenters: holds the view (an activity, fragment or dialog) weakly, collects the
 * subscriptions the presenter starts and disposes them when it is destroyed, and routes runtime
 * permission answers to the hooks below.
 *
 * <p>Kotlin presenters read the view as {@code view} or {@code getView()}, and the subscriptions
 * as {@code disposables}, {@code compositeDisposable} or {@code subscription}: one set for all.
 */
public class BasePresenter<V> {

    /**
     * Weak, so getView returns null once the screen is collected or onDestroy clears the
     * reference; every read must be null-checked.
     */
    private final WeakReference<V> viewRef;

    /**
     * Final and shared by every alias below, so a subscription added under any name is disposed by
     * the same clear.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public BasePresenter(V view) {
        viewRef = new WeakReference<>(view);
    }

    /** The view, or null once it is gone or the presenter is destroyed. */
    public V getView() {
        return viewRef.get();
    }

    public V view() {
        return getView();
    }

    public V attachedView() {
        return getView();
    }

    public V getBaseView() {
        return getView();
    }

    /** The view under the name the social-login presenters use (it is held weakly). */
    public V getWeakView() {
        return getView();
    }

    /** The view under the name presenters of activities use. */
    public V getActivity() {
        return getView();
    }

    /** The view under the name presenters of fragments use. */
    public V getFragment() {
        return getView();
    }

    public CompositeDisposable getDisposables() {
        return disposables;
    }

    public CompositeDisposable disposables() {
        return disposables;
    }

    public CompositeDisposable getCompositeDisposable() {
        return disposables;
    }

    public CompositeDisposable getSubscription() {
        return disposables;
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public void addSubscription(Disposable disposable) {
        disposables.add(disposable);
    }

    /** Disposes the subscriptions started so far; the presenter can start new ones. */
    public void dispose() {
        // CompositeDisposable.clear rather than dispose keeps the set usable: after dispose, every
        // later add would dispose its argument at once.
        disposables.clear();
    }

    /**
     * Called when a presenter needs its view and it is gone (the screen was closed before the
     * call): logged, so the caller can give up.
     */
    public void onViewMissing() {
        Timber.w("%s: view is gone", getClass().getSimpleName());
    }

    public void reportMissingView() {
        onViewMissing();
    }

    /**
     * Disposes every subscription the presenter holds and lets the view go. destroy() and
     * detach() end here, so an override of any of the three runs whichever one the view calls.
     */
    public void onDestroy() {
        // Both are cleared, so later getView calls return null even while the screen object still
        // exists, and the set can still take new subscriptions.
        disposables.clear();
        viewRef.clear();
    }

    public void detach() {
        onDestroy();
    }

    public void destroy() {
        detach();
    }

    /** Reads the cached current user and hands it over on the main thread. */
    public void fetchUser(Consumer<PWUser> onUser) {
        // Every call subscribes anew and adds one more subscription. observeOn lets onUser touch
        // views, and on an error onUser is skipped and the error is only logged.
        disposables.add(UserDao.INSTANCE.getUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onUser, LOG_ERROR));
    }

    public void fetchSelfUser(Consumer<PWUser> onUser) {
        fetchUser(onUser);
    }

    public void loadCurrentUser(Consumer<PWUser> onUser) {
        fetchUser(onUser);
    }

    public void observeUser(Consumer<PWUser> onUser) {
        fetchUser(onUser);
    }

    /** Reads the cached current user's id and hands it over on the main thread. */
    public void observeUserId(Consumer<Integer> onUserId) {
        // Same path as fetchUser, but it maps the user to getUserId first. A failure in either
        // step is logged, and onUserId is not called.
        disposables.add(UserDao.INSTANCE.getUser()
                .map(PWUser::getUserId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onUserId, LOG_ERROR));
    }

    /** Reads the cached current user's brief and hands it over on the main thread. */
    public void fetchUserBrief(Consumer<UserBrief> onBrief) {
        disposables.add(UserDao.INSTANCE.getUserBrief()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onBrief, LOG_ERROR));
    }

    // ---------------------------------------------------------------------------- permissions

    /**
     * Asks for one permission under requestCode. When it is already held, onPermissionGranted
     * runs at once; otherwise the answer comes back through the view's
     * onRequestPermissionsResult.
     */
    public void requestPermission(Activity activity, String permission, int requestCode) {
        // A null activity does nothing: neither hook runs, so a caller waiting for an answer gets
        // none.
        if (activity == null) {
            return;
        }
        // An already held permission skips the system dialog and onRequestPermissionsResult, so
        // nothing is reported to analytics on this path.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode);
        } else {
            // The system answers on the activity, and its onRequestPermissionsResult must forward
            // here for the hooks to run.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * The view passes its permission answer here with a tag naming where the request came from.
     * All asked permissions granted runs onPermissionGranted, anything else onPermissionDenied;
     * the answer is reported under the tag either way.
     */
    public void onRequestPermissionsResult(Activity activity, String tag, int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A null or empty result counts as denied. For example, {GRANTED, DENIED} gives false,
        // {GRANTED, GRANTED} gives true, and {} gives false.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The analytics event is sent before either hook, for both outcomes.
        reportPermissionResult(tag, requestCode, granted);
        if (granted) {
            onPermissionGranted(requestCode);
        } else {
            onPermissionDenied(requestCode);
        }
    }

    public void onPermissionsResult(Activity activity, String tag, int requestCode,
                                    String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(activity, tag, requestCode, permissions, grantResults);
    }

    public void onPermissionResult(Activity activity, String tag, int requestCode,
                                   String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(activity, tag, requestCode, permissions, grantResults);
    }

    /** Every permission asked under requestCode is held. */
    public void onPermissionGranted(int requestCode) {
        // Forwards to onPermissionResult, so a subclass overriding either name gets the grant.
        // Overriding this one without calling super skips onPermissionResult.
        onPermissionResult(requestCode);
    }

    /** The granted hook under the name some presenters override. */
    public void onPermissionResult(int requestCode) {
    }

    public void onPermissionDenied(int requestCode) {
    }

    /**
     * The user has been told why the permission is wanted (see showPermissionRationale) and the
     * flow may go on without it.
     */
    public void onPermissionAllowed(int requestCode) {
    }

    /** The rationale dialog was closed with its cancel button. */
    public void onPermissionDialogCancelled(Activity activity, int requestCode) {
        // Cancelling ends the same way as going to settings: both continue through
        // onPermissionAllowed.
        onPermissionAllowed(requestCode);
    }

    /**
     * Explains a permission that was refused for good: the settings button opens the app's
     * system settings page, where it can be turned on. Either button lets the flow go on.
     */
    public void showPermissionRationale(Activity activity, int requestCode,
                                        @StringRes int titleRes, @StringRes int messageRes) {
        // With no activity, or one that is finishing, no dialog is shown and neither button
        // callback will ever run.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Not cancelable, so the back key cannot close it and one of the two buttons always
        // decides.
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setCancelable(false)
                .setNegativeButton("取消", (dialog, which) -> onPermissionDialogCancelled(activity, requestCode))
                .setPositiveButton("去设置", (dialog, which) -> {
                    // Opens this app's details page in the system settings, using a package: URI
                    // built from the activity's package name.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                    // Runs right after settings is started, not when the user returns, so the flow
                    // goes on without knowing whether the permission was turned on.
                    onPermissionAllowed(requestCode);
                })
                .show();
    }

    /** Reports a permission answer to analytics, under the tag of the screen that asked. */
    public void reportPermissionResult(String tag, int requestCode, boolean granted) {
        try {
            JSONObject properties = new JSONObject();
            // A null tag is sent as an empty string, so the source key is always present.
            properties.put("source", tag == null ? "" : tag);
            properties.put("request_code", requestCode);
            properties.put("granted", granted);
            // Uses the context held by AppState rather than the activity, so any caller can
            // report.
            SensorsDataAPI.sharedInstance(AppState.INSTANCE.getContext()).track("permissionResult", properties);
        } catch (JSONException e) {
            // A JSONException is only logged, and the event is not sent.
            Timber.e(e);
        }
    }

    /**
     * The shared error consumer logs through Timber and swallows the error, so failed reads never
     * reach the success callbacks.
     */
    private static final Consumer<Throwable> LOG_ERROR = Timber::e;
}
