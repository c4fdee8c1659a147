/*
 * Shows a user's profile as a collapsing header with an avatar and a floating action button above
 * a tabbed pager, leaving every decision to UserInfoPresenter. Lifecycle calls, clicks, menu
 * choices, activity results and permission results are forwarded to the presenter. The presenter
 * calls the public methods here to load the avatar, set the title, swap the button icon, toggle
 * the on-air entry and push data into the pages. Pages are found by a fragment tag built from the
 * pager id and a position: 0 for the profile page, 1 for the feed list.
 */
package me.obvenia.obvenia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding.support.v4.view.RxViewPager;
import com.jakewharton.rxbinding.view.RxView;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.TimeUnit;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.adapter.UserInfoPagerAdapter;
import me.obvenia.obvenia.fragment.FeedListFragment;
import me.obvenia.obvenia.fragment.ProfileInfoFragment;
import me.obvenia.obvenia.model.PWUserModel;
import me.obvenia.obvenia.presenter.UserInfoPresenter;

/**
 * 用户信息主界面
 *
 */
public class UserInfoActivity extends BaseActivity3 implements View.OnClickListener{
    @Bind(R.id.vp_container)
    ViewPager vp_container;
    @Bind(R.id.iv_avatar)
    ImageView iv_avatar;
    @Bind(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsing_toolbar;
    @Bind(R.id.tabs_info)
    TabLayout tabs_info;

    @Bind(R.id.ll_on_air)
    View ll_on_air;

    @Bind(R.id.fab_action)
    FloatingActionButton fab_action;

    private UserInfoPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_activity);
        MobclickAgent.onEvent(this, "umeUserInfo");
        // Listeners are wired before the presenter is created; this works because the fab callback
        // only reads presenter when a click arrives.
        setupListeners();
        presenter = new UserInfoPresenter(this);
    }

    @Override
    public void onResume() {
        // Page timing starts here and ends in onPause under the same page name, so the analytics
        // pairs the two calls.
        MobclickAgent.onPageStart("个人资料页");
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("个人资料页");
        super.onPause();
    }

    private void setupListeners() {
        iv_avatar.setOnClickListener(this);
        // Fab clicks pass through e with a one-second argument and through a scheduler from a
        // before reaching the subscriber. Only the value callback does anything, so completion and
        // errors are ignored.
        RxView
                .clicks(fab_action)
                .e(1, TimeUnit.SECONDS)
                .a(rx.a.b.a_2.a())
                .b(new rx.i<Void>() {
                    @Override
                    public void m_() {

                    }

                    @Override
                    public void a(Throwable e) {

                    }

                    @Override
                    public void a(Void aVoid) {
                        presenter.onFabClicked();
                    }
                });
    }

    public void setupViewPager(int uid, int privacy) {
        // A limit of 2 keeps up to two pages on each side of the current one, so with these two
        // titles neither page is torn down when the user switches tabs.
        vp_container.setOffscreenPageLimit(2);
        vp_container.setAdapter(new UserInfoPagerAdapter(getSupportFragmentManager(), uid, privacy,
                new String[]{"我的资料", "三两小事"}));

        tabs_info.setupWithViewPager(vp_container);
        // Page selections are registered with the presenter's subscription holder rather than
        // being kept in this activity.
        presenter.subscriptions()
                .a(RxViewPager.pageSelections(vp_container)
                        .a(PageSelectAction.create(this)));
    }

    /**
     * Not called within this class. setTab runs before onPageSelected for each position; for
     * example, choosing the feed page passes 1 to both.
     */
    void onPageChanged(Integer position) {
        this.presenter.setTab(position);
        presenter.onPageSelected(position);
    }

    /**
     * 刷新三两小事列表
     */
    public void refreshFeedList() {
        // instanceof also fails on null, so nothing happens if the feed page fragment has not been
        // created yet.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(makeFragmentName(vp_container.getId(), 1));
        if(fragment instanceof FeedListFragment) {
            ((FeedListFragment) fragment).loadData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Trace: for another user who is not blocked and not a friend, with hasCall true, the
        // stranger-with-call menu is inflated and true is returned. A blocked user gets no items
        // but true is still returned, and only the own profile defers to the base class.
        boolean shown = true;
        if (!presenter.isSelf()) {
            if (!presenter.isBlocked()) {
                if (presenter.isFriend()) {
                    getMenuInflater().inflate(R.menu.userinfo_friend, menu);
                } else if (presenter.hasCall()) {
                    getMenuInflater().inflate(R.menu.userinfo_stranger_withcall, menu);
                } else {
                    getMenuInflater().inflate(R.menu.userinfo_stranger_nocall, menu);
                }
            }
        } else {
            shown = super.onCreateOptionsMenu(menu);
        }
        return shown;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean selected = true;
        if (id == R.id.action_settinginfo) {
            presenter.onSettingClicked();
        } else if (id == R.id.action_complain) {
            presenter.onComplainClicked();
        } else if (id == R.id.action_call) {
            presenter.onCallClicked();
        } else {
            // Any other item id is left for the base class to handle and report.
            selected = super.onOptionsItemSelected(item);
        }

        return selected;
    }

    public void loadAvatar(String avatarUrl) {
        Glide
                .a(this)
                .a(avatarUrl)
                .a(R.drawable.ic_default_avatar)
                .b(R.drawable.ic_default_avatar)
                .a(iv_avatar);
    }

    public void setTitleText(String titleText) {
        // The collapsing toolbar's own title is cleared so the text shows only in tv_title; if the
        // layout has no tv_title, no title is shown at all.
        collapsing_toolbar.setTitle(null);
        TextView textView = (TextView) findViewById(R.id.tv_title);
        if (textView != null) {
            textView.setText(titleText);
        }
    }

    public void setUserInfo(PWUserModel userEntity) {
        // Position 0 is the profile page; the update is dropped when that fragment is absent.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(makeFragmentName(vp_container.getId(), 0));
        if(fragment instanceof ProfileInfoFragment) {
            ((ProfileInfoFragment) fragment).showUser(userEntity);
        }
    }

    public void setFabIcon(int iconResId) {
        fab_action.setImageResource(iconResId);
    }

    public void setFabAddedIcon() {
        fab_action.setImageResource(R.drawable.ic_added_fav);
    }

    public void setFabAddingIcon() {
        fab_action.setImageResource(R.drawable.ic_adding_fav);
    }

    public void resetFabAddedIcon() {
        fab_action.setImageResource(R.drawable.ic_added_fav);
    }

    public void resetFabAddingIcon() {
        fab_action.setImageResource(R.drawable.ic_adding_fav);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The base class sees the result first, then the presenter gets the same request code,
        // result code and data.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // The presenter is notified before the activity actually finishes; onBackPressed also
        // routes here, so back navigation triggers onFinish too.
        presenter.onFinish();

        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_avatar:{
                presenter.onAvatarClicked();
                break;
            }
            // ll_on_air only gets this listener once showOnAirEntry runs, so this branch cannot
            // fire before then.
            case R.id.ll_on_air:{
                presenter.onOnAirClicked();
                break;
            }
        }
    }

    public void setProfileStatus(int profileStatus){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(makeFragmentName(vp_container.getId(), 0));
        if(fragment instanceof ProfileInfoFragment) {
            ((ProfileInfoFragment) fragment).showRank(profileStatus);
        }
    }

    public void refreshProfile() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(makeFragmentName(vp_container.getId(), 0));
        if(fragment instanceof ProfileInfoFragment) {
            ((ProfileInfoFragment) fragment).hideNoteName();
        }
    }

    @Override
    protected void onDestroy() {
        // Presenter cleanup runs before the base class tears the activity down.
        this.presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and both arrays are handed to the presenter unchanged.
        presenter.onPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 显示机主直播入口
     */
    public void showOnAirEntry() {
        // The click listener is attached here rather than in setupListeners, so the entry becomes
        // clickable only when it is made visible.
        ll_on_air.setOnClickListener(this);
        ll_on_air.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏机主直播入口
     */
    public void hideOnAirEntry() {
        ll_on_air.setVisibility(View.GONE);
    }

    /**
     * 查看当前机主的直播活动
     */
    public void onAirClicked() {
        // Leads to the same presenter call as a tap on ll_on_air.
        presenter.onOnAirClicked();
    }
}
