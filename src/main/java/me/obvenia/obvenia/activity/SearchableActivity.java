/*
 * Shows a full-screen search overlay. On creation it fades in a background view and reveals the
 * search bar, using a circular reveal on Lollipop and later or an alpha fade on older versions.
 * Text is limited to 10 characters, and non-empty text goes to a SearchPresenter, which can toggle
 * the progress bar through the public show, hide and isShowing methods. Back, or a tap on the
 * background, plays the reverse chain: hide the bar, then fade out the background, then finish
 * with no window transition. The presenter is created in onCreate and destroyed in onDestroy.
 */
package me.obvenia.obvenia.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.presenter.SearchPresenter;

public class SearchableActivity extends BaseActivity3 {

    private SearchPresenter presenter;

    @Bind(R.id.v_searchable)
    View v_searchable;

    @Bind(R.id.v_bg)
    View v_bg;

    @Bind(R.id.et_search)
    EditText et_search;

    @Bind(R.id.progress_bar)
    ProgressBar progressBar;

    @Bind(R.id.v_search_action)
    View v_search_action;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_able);

        // The presenter must exist before initViews, because the editor listener and clicks call
        // performSearch, which uses it.
        presenter = new SearchPresenter(this);

        initViews();
    }

    private void initViews() {

        bindEditorAction();

        v_bg.setAlpha(0);
        // post delays both animations until the views are laid out, so revealSearchBar reads real
        // widths and heights instead of 0; the alpha is set to 0 first so the fade starts from
        // transparent.
        v_bg.post(this::fadeInBackground);
        v_searchable.post(this::revealSearchBar);

        // setFilters replaces any existing filters; LengthFilter(10) drops input past the tenth
        // character, so typing or pasting 15 characters keeps the first 10.
        et_search.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(10)
        });
    }

    void fadeInBackground() {
        v_bg.animate()
                .alpha(1)
                .start();
    }

    private void bindEditorAction() {
        et_search.setOnEditorActionListener(this::onEditorAction);
    }

    /**
     * Returns true on every path, so every editor action is consumed. A key event that is not
     * ACTION_UP (such as the ACTION_DOWN of a hardware Enter, which arrives as IME_NULL) is
     * swallowed, so a physical Enter starts one search on release rather than two.
     */
    boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (event != null && event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }

        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_NULL) {
            performSearch();
            return true;
        }
        return true;
    }

    /**
     * 执行搜索操作
     */
    private void performSearch() {
        // isEmpty checks only the length, so text made only of spaces is still sent to the
        // presenter, while an empty field does nothing.
        if (!TextUtils.isEmpty(et_search.getText())) {
            presenter.search(et_search.getText().toString());
        }
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public boolean isProgressShowing() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * The posted runnable can run after back has already started finishing the activity, so the
     * reveal is skipped in that case.
     */
    final void revealSearchBar() {
        if (isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // circular reveal
            v_search_action.setScaleX(0);
            v_search_action.setScaleY(0);

            // The circle is centred on the right edge at half the height, and its end radius is
            // the full diagonal, so it always reaches the far left corners; for a 1080x160 bar the
            // radius is about 1091.8, while the farthest corner is about 1083 away. The action
            // button starts at scale 0 and grows to full size over 200 ms once the reveal ends.
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(v_searchable,
                    v_searchable.getWidth(), v_searchable.getHeight() / 2, 0,
                    (float) Math.hypot(v_searchable.getWidth(), v_searchable.getHeight()));
            circularReveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v_search_action.animate()
                            .scaleX(1).scaleY(1).setDuration(200)
                            .start();
                }
            });
            circularReveal.start();
        } else {
            // alpha fade
            v_searchable.setAlpha(0);
            v_searchable.animate().alpha(1).start();
        }
    }

    /**
     * Does not call super, so nothing is finished at once; the activity closes only when
     * fadeOutBackgroundAndExit's animation ends.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hideSearchBarReveal();
        } else {
            hideSearchBarFade();
        }
    }

    private void hideSearchBarFade() {
        v_searchable.animate()
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fadeOutBackgroundAndExit();
                    }
                })
                .start();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void hideSearchBarReveal() {
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(v_searchable,
                v_searchable.getWidth(), v_searchable.getHeight() / 2,
                (float) Math.hypot(v_searchable.getWidth(), v_searchable.getHeight()), 0);
        circularReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v_searchable.setVisibility(View.GONE);
                fadeOutBackgroundAndExit();
            }
        });
        circularReveal.start();
    }

    private void fadeOutBackgroundAndExit() {
        // Finish is called from the animation's end listener, so the background is fully
        // transparent before the activity closes.
        v_bg.animate()
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }
                })
                .start();
    }


    @Override
    public void finish() {
        super.finish();
        // Turns off the default exit transition, since the view animations have already hidden
        // everything.
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public void click(View v) {
        switch (v.getId()) {
            // A tap on the transparent background hides any running progress indicator and then
            // plays the same closing animation as back.
            case R.id.v_bg:
                hideProgress();
                onBackPressed();
                break;
            case R.id.v_search_action:
                performSearch();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is destroyed before super.onDestroy, while the views are still bound.
        presenter.destroy();
        super.onDestroy();
    }
}
