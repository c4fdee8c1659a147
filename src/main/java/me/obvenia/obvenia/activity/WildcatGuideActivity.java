/*
 * Plays an audio-narrated guide over six pager pages. Each page that is shown, whether by swipe,
 * tap or code, plays a clip from guideAudioPaths chosen by the user's gender and the page index.
 * onCompletion decides what follows: most pages advance, page 2 hands control to its
 * GuideVoiceFragment, and page 5 plays an extra seventh clip before the guide closes. finish()
 * stops CallService, fades out and records a one-time event with the seconds spent, and callers
 * that set need_wildcat get the wildcat screen afterwards. The single MediaPlayer is created
 * lazily, stopped on pause and released on destroy or error.
 */
package me.obvenia.obvenia.activity;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.IOException;

import me.obvenia.obvenia.ObveniaApp;
import me.obvenia.obvenia.R;
import me.obvenia.obvenia.fragment.GuideCallFragment;
import me.obvenia.obvenia.fragment.GuideIntroFragment;
import me.obvenia.obvenia.fragment.GuideLiveFragment;
import me.obvenia.obvenia.fragment.GuideMatchFragment;
import me.obvenia.obvenia.fragment.GuideVoiceFragment;
import me.obvenia.obvenia.fragment.GuideWelcomeFragment;
import me.obvenia.obvenia.service.CallService;
import me.obvenia.obvenia.util.BackgroundUploader;
import me.obvenia.obvenia.util.DensityUtil;
import me.obvenia.obvenia.util.PageStats;
import me.obvenia.obvenia.util.PrefStore;

public class WildcatGuideActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, ViewPager.OnPageChangeListener {
    /**
     * Two rows of seven asset paths: row 0 for any gender other than 1, and row 1 for gender 1.
     * Columns 0 to 5 match the pager pages, and column 6 is the closing clip played after page 5.
     */
    private static final String[][] guideAudioPaths;
    /**
     * Column of the clip last started; it reaches 6 while the closing clip plays, even though the
     * pager has no page 6.
     */
    private int currentPage;
    private int guideGender;
    private MediaPlayer mediaPlayer;
    /**
     * Set when the activity object is created; finish() subtracts it to report whole seconds.
     */
    private long startTime = System.currentTimeMillis();
    private ViewPager viewPager;

    /**
     * Maps positions 0 to 5 to one guide fragment each and returns null beyond that; the count of
     * 6 is the bound that goToNextPage checks.
     */
    static class GuidePagerAdapter extends android.support.v4.app.y {
        public GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment a(int position) {
            switch (position) {
                case 0:
                    return GuideIntroFragment.newInstance();
                case 1:
                    return GuideCallFragment.newInstance();
                case 2:
                    return GuideVoiceFragment.newInstance();
                case 3:
                    return GuideMatchFragment.newInstance();
                case 4:
                    return GuideWelcomeFragment.newInstance();
                case 5:
                    return GuideLiveFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int b() {
            return 6;
        }
    }

    static {
        String[] strArr = new String[7];
        strArr[0] = "wild_guide_music/mguide0.mp3";
        strArr[1] = "wild_guide_music/mguide1.mp3";
        strArr[2] = "wild_guide_music/mguide2.mp3";
        strArr[3] = "wild_guide_music/mguide3.mp3";
        strArr[4] = "wild_guide_music/mguide4.mp3";
        strArr[5] = "wild_guide_music/mguide5.mp3";
        strArr[6] = "wild_guide_music/mguide6.mp3";
        String[] strArr2 = new String[7];
        strArr2[0] = "wild_guide_music/wguide0.mp3";
        strArr2[1] = "wild_guide_music/wguide1.mp3";
        strArr2[2] = "wild_guide_music/wguide2.mp3";
        strArr2[3] = "wild_guide_music/wguide3.mp3";
        strArr2[4] = "wild_guide_music/wguide4.mp3";
        strArr2[5] = "wild_guide_music/wguide5.mp3";
        strArr2[6] = "wild_guide_music/wguide6.mp3";
        guideAudioPaths = new String[][]{strArr, strArr2};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wildcat_guide);
        this.guideGender = BackgroundUploader.getGender(this);
        setupPager();
        PrefStore prefStore = PrefStore.getInstance();
        // The opened flag is set to 1 the first time a logged-in user opens the guide, so k25 is
        // tracked at most once while the flag stays set.
        if (prefStore.isLoggedIn() && prefStore.getGuideOpenedFlag() == 0) {
            prefStore.setGuideOpenedFlag(1);
            ((ObveniaApp) getApplicationContext()).trackEvent("k25");
        }
    }

    @Override
    public void onPause() {
        // Pausing only stops the clip; the player is kept for reuse and freed in onDestroy.
        stopPlayer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void setupPager() {
        PageStats.track(this, BackgroundUploader.getUid(this), "wild_guide", false);
        this.viewPager = (ViewPager) findViewById(R.id.vp_wild_guide);
        // A limit of 6 keeps all six pages alive, so the page 2 fragment can still be found by tag
        // when its clip completes.
        this.viewPager.setOffscreenPageLimit(6);
        this.viewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
        this.viewPager.a(this);
        this.currentPage = 0;
        // The first clip is started here directly, not through onPageSelected.
        showPage(this.currentPage);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Fires both for swipes and for setCurrentItem in goToNextPage, so every page change
        // restarts audio with that page's clip.
        showPage(arg0);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void click(View view) {
        // Taps on any other view are ignored.
        if (view.getId() == R.id.v_stub) {
            goToNextPage();
        }
    }

    public void goToNextPage() {
        int index = this.viewPager.getCurrentItem() + 1;
        // Gender 2 skips the second page
        if (index == 1 && this.guideGender == 2) {
            index++;
        }
        // For example, from page 5 the index is 6, which is past the last page, so the guide
        // finishes. From page 0 with gender 2, the index becomes 2 and the pager jumps straight to
        // GuideVoiceFragment.
        if (index >= 6) {
            finish();
            // finish() runs first, so the wildcat screen is launched while this activity is
            // already closing.
            if (getIntent().getBooleanExtra("need_wildcat", false)) {
                DensityUtil.launchWildcat(this);
                return;
            }
            return;
        }
        // The jump happens without animation; onPageSelected then plays the new page's clip.
        this.viewPager.setCurrentItem(index, false);
    }

    private void showPage(int pageIndex) {
        this.currentPage = pageIndex;
        int genderIndex = 0;
        // Only gender 1 selects row 1; gender 2 and every other value use row 0. For example,
        // gender 1 on page 3 plays wild_guide_music/wguide3.mp3.
        if (this.guideGender == 1) {
            genderIndex = 1;
        }
        // If the asset cannot be opened, openAssetFd returns null and playAudio plays nothing, so
        // onCompletion never fires for that page.
        playAudio(openAssetFd(guideAudioPaths[genderIndex][this.currentPage]));
    }

    @Override
    public void finish() {
        // CallService is stopped before the activity closes.
        CallService.getInstance().stop();
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        PrefStore prefStore = PrefStore.getInstance();
        // Like the opened flag, the finished flag limits k26 to one report. Its value is whole
        // elapsed seconds, so 95400 ms gives "95".
        if (prefStore.isLoggedIn() && prefStore.getGuideFinishedFlag() == 0) {
            prefStore.setGuideFinishedFlag(1);
            ((ObveniaApp) getApplicationContext()).trackEventWithValue("k26", String.valueOf((System.currentTimeMillis() - this.startTime) / 1000));
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // For example, when page 5's clip ends, showPage(6) plays the closing clip without moving
        // the pager. When that clip ends, currentPage is 6 and the guide finishes.
        if (this.currentPage == 5) {
            showPage(6);
        } else if (this.currentPage >= 6) {
            finish();
            if (getIntent().getBooleanExtra("need_wildcat", false)) {
                DensityUtil.launchWildcat(this);
            }
        } else if (this.currentPage < 5 && this.currentPage != 2) {
            goToNextPage();
        } else if (this.currentPage == 2) {
            // The fragment is found under the pager tag that fragmentTag rebuilds, and it is only
            // notified if it is a GuideVoiceFragment.
            String tag = fragmentTag(this.viewPager.getId(), 2);
            Fragment fragment = getSupportFragmentManager().a(tag);
            if (fragment != null && (fragment instanceof GuideVoiceFragment)) {
                ((GuideVoiceFragment) fragment).onAudioComplete();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached after prepareAsync in playAudio, so playback only starts once the clip is ready.
        this.mediaPlayer.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false reports the error as not handled. Because the field is now null, the
        // next playAudio builds a new player.
        releasePlayer();
        return false;
    }

    private void initMediaPlayer() {
        try {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playAudio(AssetFileDescriptor fd) {
        if (fd == null) {
            return;
        }
        if (this.mediaPlayer == null) {
            initMediaPlayer();
        }
        try {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            // reset returns the player to the idle state, which setDataSource needs when a
            // previous clip was loaded.
            this.mediaPlayer.reset();
            this.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor can be closed as soon as setDataSource returns.
            fd.close();
            this.mediaPlayer.setAudioStreamType(3);
            this.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // On failure the error is only printed and nothing plays for this page.
            e.printStackTrace();
        }
    }

    private AssetFileDescriptor openAssetFd(String relPath) {
        try {
            return getAssets().openFd(relPath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void releasePlayer() {
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            // Setting the field to null makes the next playAudio create a fresh player.
            this.mediaPlayer = null;
        }
    }

    private void stopPlayer() {
        // Stopping without a reset is enough here, because playAudio resets before loading the
        // next clip.
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
    }

    // Tag under which the pager adapter registers the fragment of a page
    protected String fragmentTag(int viewId, int index) {
        // For example, view id 100 and index 2 give android:switcher:100:2.
        return "android:switcher:" + viewId + ":" + index;
    }
}
