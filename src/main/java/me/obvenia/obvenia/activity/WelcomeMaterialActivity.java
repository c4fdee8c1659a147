/*
 * Runs the welcome screen: a paged introduction with a row of indicator dots, a play or pause
 * button, an optional environment toggle and a login or register button, with all decisions going
 * to WelcomePresenter. onCreate sets up the status bar, layout, presenter, pager and event streams
 * in that order. Every event stream is registered on the presenter's subscriptions, and the
 * presenter calls back methods here to change labels, dots and the toggle. Lifecycle callbacks are
 * forwarded to the presenter.
 */
package me.obvenia.obvenia.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import butterknife.Bind;

import com.jakewharton.rxbinding.support.v4.view.RxViewPager;
import com.jakewharton.rxbinding.view.RxView;

import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.WelcomePagerAdapter;
import me.obvenia.obvenia.presenter.WelcomePresenter;
import me.obvenia.obvenia.widget.ViewPagerTransformer;
import rx.functions.Action1;

public class WelcomeMaterialActivity extends BaseActivity3 {

    @Bind(R.id.viewpager)
    ViewPager viewPager;
    @Bind(R.id.ll_dots)
    LinearLayout ll_dots;
    @Bind(R.id.tv_play)
    Button tv_play;
    @Bind(R.id.tb_env)
    ToggleButton tb_env;
    @Bind(R.id.btn_login_or_register)
    Button btn_login_or_register;

    private WelcomePagerAdapter pagerAdapter;

    private WelcomePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar setup comes before setContentView. On Lollipop and later it tints the bar
        // semi-transparent and lets the layout extend under it; on older versions it does nothing.
        setupStatusBar();
        setContentView(R.layout.activity_welcome_material);

        presenter = new WelcomePresenter(this);
        setupViewPager();
        bindEvents();
    }

    private void setupStatusBar() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            if(window != null) {
                window.setStatusBarColor(Color.parseColor("#20000000"));
                View decorView = window.getDecorView();
                if(decorView != null) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.presenter.onResume();
    }

    private void setupViewPager() {
        // Selects the first dot before the pager exists, so the indicator matches page 0 from the
        // start.
        updateDots(0);
        pagerAdapter = new WelcomePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new ViewPagerTransformer());
    }

    private void bindEvents() {
        presenter.subscriptions()
                .a(RxViewPager.pageSelections(viewPager)
        .a(WelcomePageSelectAction.create(this)));

        // The toggle stream has no scheduler step of its own, unlike the two button streams below.
        presenter.subscriptions()
                .a(RxView.clicks(tb_env)
                .e(1, TimeUnit.SECONDS)
                .a(EnvToggleAction.create(this)));

        presenter.subscriptions()
                .a(RxView.clicks(btn_login_or_register)
                        .e(1, TimeUnit.SECONDS)
                        .a(rx.a.b.a_2.a())
                        .a(new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                onLoginClicked(aVoid);
                            }

                            public void onLoginClicked(Void aVoid) {
                                presenter.onLoginOrRegisterClicked();
                            }
                        })
        );

        presenter.subscriptions()
                .a(RxView.clicks(tv_play)
                .e(1, TimeUnit.SECONDS)
                .a(rx.a.b.a_2.a())
                .a(PlayClickAction.create(this)));
    }

    void onPageChanged(Integer position) {
        presenter.onPageSelected(position);
    }

    void onEnvToggleClicked(Void aVoid) {
        // Reads the toggle's checked state at the moment the click is handled and maps it to one
        // of two presenter calls.
        if(tb_env.isChecked()) {
            presenter.onEnvChecked();
        } else {
            presenter.onEnvUnchecked();
        }
    }

    void onPlayClicked(Void aVoid) {
        presenter.onPlayClicked();
    }

    public void showPlayLabel() {
        this.tv_play.setText("播放");
    }

    public void showPauseLabel() {
        this.tv_play.setText("暂停");
    }

    public void updateDots(int pos) {
        // Exactly one dot is selected when pos is a valid child index. For example, pos 2 of four
        // dots selects the third and clears the rest, while an out-of-range pos clears every dot.
        for(int i=0; i<ll_dots.getChildCount();i++) {
            View iv_dot = ll_dots.getChildAt(i);
            if(i == pos) {
                iv_dot.setSelected(true);
            } else {
                iv_dot.setSelected(false);
            }
        }
    }

    @Override
    protected boolean isBackEnabled() {
        return false;
    }

    @Override
    public void finish() {
        // pagerAdapter is set during onCreate, so finish assumes onCreate has completed before
        // releasing it.
        pagerAdapter.release();
        super.finish();
    }

    public void showEnvToggle() {
        this.tb_env.setVisibility(View.VISIBLE);
    }

    public void setEnvChecked(boolean checked) {
        this.tb_env.setChecked(checked);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus is reported; losing focus is ignored.
        if(hasFocus) {
            this.presenter.onWindowFocused();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.presenter.onPause();
    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down before the base class.
        this.presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.presenter.onStop();
    }
}
