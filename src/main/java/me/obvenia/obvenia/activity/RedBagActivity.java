/*
 * Shows a WebView page whose address comes from the "url" intent extra, with a progress bar, a
 * share menu and a slide-up share panel. The two web clients feed progress, title, zoom scale and
 * load errors back into the activity. A load error hides the page and runs a timed progress
 * sequence that ends on an error image. The presenter is built in onCreate and is consulted for
 * sharing, told when the view is resized, and released on finish. Back navigation walks the
 * WebView history before the screen closes.
 */
package me.obvenia.obvenia.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Bind;

import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.presenter.RedBagPresenter;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@SuppressWarnings("ConstantConditions")
public class RedBagActivity
        extends
        BaseTitleActivity {

    @Bind(R.id.web_view)
    WebView web_view;
    @Bind(R.id.pb_progress)
    ProgressBar pb_progress;
    @Bind(R.id.v_share_panel)
    View v_share_panel;
    @Bind(R.id.iv_network_error)
    ImageView iv_network_error;
    /**
     * Zoom factor used to turn content height into view pixels; read once in initWebView and kept
     * current by onScaleChanged.
     */
    private float scale;
    /**
     * Once showLoadError sets this, onProgressChanged stops touching the bar, so the timed
     * sequence controls it alone.
     */
    private boolean loadFailed;
    /**
     * Progress at the moment of failure, used as the starting point of the timed sequence.
     */
    private int savedProgress;
    private RedBagPresenter presenter;
    private boolean pageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hptj_webview);
        // The presenter must exist before initWebView starts a load, because an early error calls
        // presenter.getCompositeSubscription().
        this.presenter = new RedBagPresenter(this);
        initWebView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the one onOptionsItemSelected matches; without shareable data the menu
        // falls back to the base class.
        if (presenter.isShareable() && presenter.hasShareData()) {
            menu.add(0, 1, 0, "分享").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            presenter.onShareMenuClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    private void initWebView() {
        setTitle("");
        WebSettings settings = web_view.getSettings();
        // With LOAD_NO_CACHE every load goes to the network. Wide viewport plus overview mode fits
        // the page width to the screen.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        scale = web_view.getScale();
        web_view.setWebViewClient(new RedBagWebViewClient());
        web_view.setWebChromeClient(new RedBagChromeClient());
        String url = getIntent().getStringExtra("url");
        // A missing or empty extra leaves the view blank with nothing loaded.
        if (!TextUtils.isEmpty(url)) {
            web_view.loadUrl(url);
        }
    }

    public Bitmap captureScreenshot() {
        // capturePicture records the whole content, not only the visible part. With RGB_565 at 2
        // bytes per pixel, a 1080 by 5000 picture needs about 10.8 MB.
        Picture picture = web_view.capturePicture();
        Bitmap shotBitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.RGB_565);
        picture.draw(new Canvas(shotBitmap));
        return shotBitmap;
    }

    public void updateWebHeight(final int height) {
        ViewGroup.LayoutParams layoutParams = this.web_view.getLayoutParams();
        // The height argument does not size the view; it is only forwarded to the presenter. For
        // example, content height 2000 at scale 1.5 gives 3000 pixels.
        layoutParams.height = (int) (web_view.getContentHeight() * scale);
        this.web_view.setLayoutParams(layoutParams);
        // Posting defers the presenter callback to a later main-thread turn, after setLayoutParams
        // has requested the new layout.
        this.web_view.post(() -> notifyPresenter(height));
    }

    void notifyPresenter(int redBagStatus) {
        presenter.onWebViewResized(redBagStatus);
    }

    public void resizeWebView() {
        ViewGroup.LayoutParams layoutParams = web_view.getLayoutParams();
        layoutParams.height = (int) (web_view.getContentHeight() * scale);
        web_view.setLayoutParams(layoutParams);
    }

    public void expandWebView() {
        ViewGroup.LayoutParams layoutParams = web_view.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        web_view.setLayoutParams(layoutParams);
    }

    private void showLoadError() {
        // loadFailed is set before the progress is saved, so later onProgressChanged calls cannot
        // move the bar again.
        web_view.setVisibility(View.GONE);
        loadFailed = true;
        savedProgress = pb_progress.getProgress();
        startFakeProgress();
    }

    // Keeps the progress bar moving for about ten seconds, then shows the network error image.
    private void startFakeProgress() {
        // interval emits on a background scheduler, so observeOn moves the view updates to the
        // main thread. Adding the subscription to the presenter's container ties its lifetime to
        // the presenter.
        presenter.getCompositeSubscription().add(Observable.interval(500L, TimeUnit.MILLISECONDS).take(20)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Long>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(Long aLong) {
                // Ticks run 0 to 19. With savedProgress 10, ticks 0 to 12 give 10 to 70 in steps
                // of 5, ticks 13 to 18 give 72 to 82, and tick 19 swaps the bar for the error
                // image.
                if (aLong >= 19) {
                    pb_progress.setVisibility(View.GONE);
                    iv_network_error.setVisibility(View.VISIBLE);
                } else if (aLong > 12) {
                    pb_progress.setProgress((int) (70 + (aLong - 12) * 2));
                } else {
                    pb_progress.setProgress((int) (savedProgress + 5 * aLong));
                }
            }
        }));
    }

    @Override
    protected void onDestroy() {
        web_view.destroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Because finish itself pops web history first, any caller of finish only leaves the
        // screen once there is no page to go back to. Only then is the presenter released.
        if (web_view.canGoBack()) {
            web_view.goBack();
        } else {
            presenter.release();
            super.finish();
        }
    }

    public void showSharePanel() {
        // The guard stops repeated calls from stacking pre-draw listeners while the panel is
        // already shown.
        if (this.v_share_panel.getVisibility() != View.VISIBLE) {
            this.v_share_panel.setVisibility(View.VISIBLE);
            this.v_share_panel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    v_share_panel.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Height is known at pre-draw time after layout, so the panel starts one
                    // panel-height below its place and slides up.
                    v_share_panel.setTranslationY(v_share_panel.getHeight());
                    v_share_panel.animate().translationY(0)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    v_share_panel.setVisibility(View.VISIBLE);
                                }
                            });
                    // Returning false skips this frame, so the panel is never drawn at its final
                    // position before the animation starts.
                    return false;
                }
            });
        }

    }

    private void hideSharePanel() {
        // animate() reuses one animator per view, so this setListener replaces the one set in
        // showSharePanel, and the panel ends GONE.
        this.v_share_panel.animate().translationY(this.v_share_panel.getHeight()).setListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v_share_panel.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void click(View view) {
        switch (view.getId()) {
            case R.id.tv_wx_post_share:
                // When isWxAvailable is false, nothing happens and the panel stays open. The other
                // two share targets have no such check.
                if (isWxAvailable()) {
                    hideSharePanel();
                    presenter.shareToWxPost();
                }
                break;
            case R.id.tv_wx_friend_share:
                if (isWxAvailable()) {
                    hideSharePanel();
                    presenter.shareToWxFriend();
                }
                break;
            case R.id.tv_pw_post_share:
                hideSharePanel();
                presenter.shareToPwPost();
                break;
            case R.id.tv_pw_friend_share:
                hideSharePanel();
                presenter.shareToPwFriend();
                break;
            case R.id.v_dismiss_share_panel:
                hideSharePanel();
                break;
        }
    }

    @Override
    protected void goBackOrFinish() {
        if (web_view.canGoBack()) {
            web_view.goBack();
            // Going back in page history hides the panel at once, without the slide animation.
            hideSharePanelIfVisible();
        } else {
            finish();
        }
    }

    private void hideSharePanelIfVisible() {
        if (this.v_share_panel.getVisibility() == View.VISIBLE) {
            this.v_share_panel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        goBackOrFinish();
    }

    class RedBagWebViewClient
            extends
            WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation stays in this WebView and shows the progress bar again.
            pb_progress.setVisibility(View.VISIBLE);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageLoaded = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This overload triggers the error state. The newer overload below reaches it through
            // super for main-frame requests only, so failed subresources are ignored.
            super.onReceivedError(view, errorCode, description, failingUrl);
            showLoadError();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        // Tells the user of the certificate error; either button cancels the load.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            new AlertDialog.Builder(RedBagActivity.this)
                    .setMessage(R.string.webview_error_ssl_cert_invalid)
                    .setPositiveButton(R.string.webview_confirm_ssl_cert_invalid, (dialog, which) -> handler.cancel())
                    .setNegativeButton(R.string.webview_cancel_ssl_cert_invalid, (dialog, which) -> handler.cancel())
                    .create().show();
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            // Keeps later height conversions in step with the user's zoom.
            scale = newScale;
        }
    }

    private class RedBagChromeClient
            extends
            WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (!loadFailed) {
                pb_progress.setProgress(newProgress);
                // The bar disappears at 100. After a failure this branch is skipped entirely.
                if (newProgress == 100) {
                    pb_progress.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The page title replaces the empty title set in initWebView.
            setTitle(title);
        }
    }
}
