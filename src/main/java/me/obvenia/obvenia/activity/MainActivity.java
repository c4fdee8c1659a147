/*
 * Main screen: a side drawer, a four-tab bottom bar kept in step with a ViewPager, and a
 * MainPresenter that supplies data, intents and tracking. A tab tap moves the pager, and each page
 * change flows back through selectTab to the bar and the presenter. A drawer item click stores its
 * Intent in the drawer's tag, and the tag is handed to the presenter when the drawer finishes
 * closing. Page fragments are reached by tag, with page 2 as the message tab and page 3 as the
 * feed tab.
 */
package me.obvenia.obvenia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jakewharton.rxbinding.support.v4.view.RxViewPager;
import com.umeng.analytics.MobclickAgent;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.activity.kt.SearchFriendActivity;
import me.obvenia.obvenia.adapter.recycler.MainPagerAdapter;
import me.obvenia.obvenia.fragment.PublicFeedFragment;
import me.obvenia.obvenia.fragment.TabMsgFragment;
import me.obvenia.obvenia.model.MessageBridge;
import me.obvenia.obvenia.presenter.MainPresenter;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.widget.PointBadgeView;
import me.obvenia.obvenia.widget.ViewPagerTransformer;

public class MainActivity extends BaseActivity3 {

    /**
     * Created first in onCreate, because the drawer, tab and pager listeners set up afterwards all
     * call it.
     */
    private MainPresenter presenter;

    /**
     * These fields are filled by the generated view binder; drawer is also reassigned from
     * findViewById in setupDrawer.
     */
    @Bind(R.id.drawer_layout)
    DrawerLayout drawer;
    @Bind(R.id.iv_drawer_avatar)
    ImageView iv_drawer_avatar;
    @Bind(R.id.tv_drawer_name)
    TextView tv_drawer_name;
    @Bind(R.id.tv_drawer_pwid)
    TextView tv_drawer_pwid;
    @Bind(R.id.iv_drawer_ad)
    ImageView iv_drawer_ad;
    @Bind(R.id.v_call_history_tips)
    View v_call_history_tips;
    @Bind(R.id.vp_main)
    ViewPager vp_main;
    @Bind(R.id.bottom_navigation_bar)
    BottomNavigationBar bottom_navigation_bar;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Badges for the message tab (index 2) and feed tab (index 3); the show and hide methods check
     * isShowing first.
     */
    private PointBadgeView messageBadge;
    private PointBadgeView feedBadge;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before the setup calls, since setupViewPager subscribes into
        // presenter.subscriptions() right away.
        presenter = new MainPresenter(this);


        setupDrawer();
        setupBottomNavigation();
        setupViewPager();


        // Marks the main activity as alive app-wide; onDestroy resets the flag to false.
        ObveniaApp.getInstance().setMainActivityAlive(true);
    }

    private void setupBottomNavigation() {
        // One green-dot drawable is shared by both badges.
        Drawable drawable = DensityUtil.getDrawable(R.drawable.green_dot_n, this);
        messageBadge = new PointBadgeView();
        feedBadge = new PointBadgeView();
        // Items are added in pager order, so tab index equals page index: 0 and 1 have no badge, 2
        // carries messageBadge, 3 carries feedBadge.
        bottom_navigation_bar
                .addItem(new BottomNavigationItem(R.drawable.ic_wild_n, "")
                        .a(R.color.colorPrimary))
                .addItem(new BottomNavigationItem(R.drawable.ic_live_list_n, "")
                        .a(R.color.origin))
                .addItem(new BottomNavigationItem(R.drawable.ic_message_n, "")
                        .a(R.color.origin)
                        .setBadgeItem(messageBadge))
                .addItem(new BottomNavigationItem(R.drawable.ic_feed_n, "")
                        .a(R.color.origin)
                        .setBadgeItem(feedBadge))
                .initialise();
        // The dot is assigned after initialise, and both badges start out visible.
        messageBadge.setPointBadge(drawable);
        feedBadge.setPointBadge(drawable);
        messageBadge.show();
        feedBadge.show();
        bottom_navigation_bar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Only indices 0 to 3 move the pager; false switches pages without the scroll
                // animation.
                if (position >= 0 && position < 4) {
                    vp_main.setCurrentItem(position, false);
                }
                // Tab data is reloaded for tabs 0, 1 and 2 only; selecting tab 3 (feed) skips it.
                if (position >= 0 && position < 3) {
                    presenter.loadTabData();
                }
            }

            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabReselected(int position) {

            }
        });
    }

    public void setupViewPager() {
        // A limit of 4 keeps every page of the four tabs attached, so later findFragmentByTag
        // lookups for pages 2 and 3 can find them.
        vp_main.setOffscreenPageLimit(4);
        vp_main.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        vp_main.setPageTransformer(true, new ViewPagerTransformer());
        // pageSelections emits the current item on subscribe and then each change; the
        // subscription is kept in the presenter's collection.
        presenter.subscriptions().add(RxViewPager.pageSelections(vp_main).subscribe(this::selectTab));
    }

    void selectTab(Integer position) {
        if (position != null) {
            // Passing false keeps the bar from calling onTabSelected again, which would otherwise
            // set the pager a second time and reload data.
            this.bottom_navigation_bar.selectTab(position, false);
            presenter.setCurrentTab(position);
            presenter.loadTab(position);
        }
    }


    private void setupDrawer() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Re-reads the same drawer_layout view that the binder already assigned.
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                MobclickAgent.onEvent(MainActivity.this, "umeMainDrawer");
                // Starts an analytics page for the drawer; onDrawerClosed ends the same page.
                MobclickAgent.onPageStart("侧边栏");

                // Clears any Intent left from an earlier item click, so that simply opening and
                // closing the drawer hands null to the presenter.
                drawer.setTag(null);
                presenter.refreshDrawer();
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                MobclickAgent.onPageEnd("侧边栏");
                // The tag holds the Intent set by onDrawerItemClick, or null when the drawer was
                // closed without a choice.
                presenter.onDrawerClosed(drawer.getTag());
            }
        };

        // The built-in hamburger is disabled so that a custom icon can be used; showDrawerDot and
        // hideDrawerDot swap it, and taps go to onNavigationClick.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer_toggle);
        drawerToggle.setToolbarNavigationClickListener(this::onNavigationClick);

        if (drawer != null) {
            drawer.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }

    }



    /**
     * Acts as a toggle: it closes the drawer if it is open, and otherwise opens it.
     */
    void onNavigationClick(View view) {
        boolean drawerOpen = closeDrawerIfOpen();
        if (!drawerOpen) {
            openDrawer();
        }
    }

    public void showDrawerDot() {
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer_toggle_with_dot);
    }

    public void hideDrawerDot() {
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer_toggle);
    }





    private void openDrawer() {
        drawer.openDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise the app is marked not in the foreground and
        // the task is moved back rather than finished.
        boolean drawerClose = closeDrawerIfOpen();
        if (!drawerClose) {
            ((ObveniaApp) getApplicationContext()).setForeground(false);
            moveTaskToBack(true);
        }
    }

    /**
     * Returns whether the start drawer was open before this call; both onNavigationClick and
     * onBackPressed branch on that result.
     */
    private boolean closeDrawerIfOpen() {
        boolean drawerOpen = drawer.isDrawerOpen(GravityCompat.START); //是否侧边栏打开
        if (drawerOpen) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return drawerOpen;
    }



    /**
     * 侧边栏的点击事件
     * 打开 activity 需要延迟到侧边栏关闭时执行
     */
    public void onDrawerItemClick(View v) {
        // Ids not listed leave intent null, so the drawer still closes but with no Intent.
        Intent intent = null;
        switch (v.getId()) {

            case R.id.v_drawer_header:
                intent = presenter.getProfileIntent();
                break;
            case R.id.v_update_profile: // 更新资料点击事件
                intent = presenter.getUpdateProfileIntent();
                break;
            case R.id.v_drawer_wallet: //我的钱包
                intent = presenter.getWalletIntent();
                break;
            case R.id.v_drawer_privilege:
                intent = presenter.getPrivilegeIntent();
                break;
            case R.id.v_drawer_call_history: //最近通话记录
                intent = presenter.getCallHistoryIntent();
                break;
            case R.id.v_drawer_score: //评分
                intent = presenter.getScoreIntent();
                break;
            case R.id.v_drawer_setting:
                intent = presenter.getSettingIntent();
                break;
            case R.id.iv_drawer_ad:
                // The ad view's tag is the URL stored by setTagToDrawerADView.
                intent = presenter.getAdIntent(v.getTag());
                break;
        }
        // Storing the Intent instead of starting it now defers the launch until onDrawerClosed
        // passes the tag to the presenter.
        drawer.setTag(intent);
        closeDrawerIfOpen(); // 侧边栏关闭时执行 tag 里的 Intent
    }

    /**
     * The presenter chooses which menu to inflate, so the toolbar actions can differ.
     */
    private int getMenuResource() {
        return presenter.getMenuResource();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(getMenuResource(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled =false;
        int id = item.getItemId();
        if (id == R.id.action_search) {
            startActivity(new Intent(this, SearchFriendActivity.class));
            // Only search marks the item handled; the other branches still fall through to
            // super.onOptionsItemSelected.
            handled = true;
        } else if (id == R.id.action_filter) {
            presenter.showFilterDialog();
        } else if(id == R.id.action_pub_feed) {
            refreshFeed();
        } else if (id == R.id.action_add_group) {
            showAddAction(findViewById(R.id.action_add_group));
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    protected void onDestroy() {
        // The presenter is torn down before the alive flag is cleared and before super.onDestroy
        // runs.
        presenter.onDestroy();
        ObveniaApp.getInstance().setMainActivityAlive(false);
        super.onDestroy();
    }

    public void loadDrawerAvatar(String avatar) {
        // Loads the avatar as a Bitmap into a SimpleTarget: onResourceReady shows it, and the
        // overridden a sets the default avatar.
        Glide.with(this).load(avatar).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                iv_drawer_avatar.setImageBitmap(resource);
            }

            @Override
            public void a(Drawable drawable) {
                super.a(drawable);
                iv_drawer_avatar.setImageResource(R.drawable.ic_default_avatar);
            }
        });
    }

    public void setDrawerName(String name) {
        tv_drawer_name.setText(name);
    }

    public void setDrawerPwid(String pwid) {
        tv_drawer_pwid.setText(pwid);
    }

    public void loadDrawerAd(String ad) {
        if (!TextUtils.isEmpty(ad)) {
            // When the ad view has no height yet, it is given a 4:1 shape; for example, width 800
            // gives height 200. A width of 0 still leaves it at 0.
            if (iv_drawer_ad.getHeight() == 0) {
                ViewGroup.LayoutParams lp = iv_drawer_ad.getLayoutParams();
                lp.height = iv_drawer_ad.getWidth() / 4;
                iv_drawer_ad.setLayoutParams(lp);
            }
            Glide.with(this).load(ad).into(iv_drawer_ad);
        }
    }

    public void setTagToDrawerADView(String url) {
        // An empty URL leaves the earlier tag in place, so the ad click still uses the last URL.
        if (!TextUtils.isEmpty(url)) {
            iv_drawer_ad.setTag(url);
        }
    }

    public void showCallHistoryTips() {
        v_call_history_tips.setVisibility(View.VISIBLE);
    }

    public void hideCallHistoryTips() {
        v_call_history_tips.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        presenter.onWindowFocusChanged(hasFocus);
    }

    public void setSubTitle(String subTitle) {
        setTitle(subTitle);
    }

    public void refreshFeed() {
        // Page 3 is the feed tab; instanceof also rejects null when no fragment has that tag yet.
        String feed_tag = makeFragmentTag(vp_main.getId(), 3);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(feed_tag);
        if (fragment instanceof PublicFeedFragment) {
            ((PublicFeedFragment)fragment).refresh();
        }
    }

    public void showAddAction(View location) {
        // Page 2 is the message tab; nothing happens if its fragment is not a TabMsgFragment.
        String message_tag = makeFragmentTag(vp_main.getId(), 2);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(message_tag);
        if (fragment instanceof TabMsgFragment) {
            ((TabMsgFragment)fragment).showAddPopup(location);
        }
    }

    public void onTabChanged(int position) {
        // Passes the new position together with the pager's current item.
        presenter.trackTabChange(position, vp_main.getCurrentItem());
    }

    public void hideMessageBadge() {
        if (messageBadge.isShowing()) {
            messageBadge.hide();
        }
    }

    public void showMessageBadge() {
        if (!messageBadge.isShowing()) {
            messageBadge.show();
        }
    }

    public void hideFeedBadge() {
        if (feedBadge.isShowing()) {
            feedBadge.hide();
        }
    }

    public void showFeedBadge() {
        if (!feedBadge.isShowing()) {
            feedBadge.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return this one.
        setIntent(intent);
        presenter.onNewIntent(intent);
    }

    public void dispatchMessage(MessageBridge bridge) {
        String message_tag = makeFragmentTag(vp_main.getId(), 2);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(message_tag);
        if (fragment instanceof TabMsgFragment) {
            ((TabMsgFragment)fragment).onBridgeUpdate(bridge);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void selectPage(int page) {
        // Uses the same 0 to 3 range as onTabSelected; other values are ignored.
        if (page >= 0 && page < 4) {
            vp_main.setCurrentItem(page, false);
        }
    }
}
