/*
 * Bottom panel of a chat screen holding a face panel and a quick-switch panel. It mirrors which
 * panel is open onto three external buttons through their selected state. The show methods open
 * one panel and close the other. The buttons are injected with chained setters and may stay null,
 * while the panels are looked up from children after a post. Making the whole view visible with an
 * Integer tag of 1 or 2 opens the matching panel; hiding it closes both and clears the tag.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.util.ImageCacheManager;

public class ChatBottomView extends FrameLayout {

    private View faceLayout;
    private View quickSwitchLayout;
    private View faceButton;
    private View quickSwitchButton;
    private View keyboardButton;

    public ChatBottomView(Context context) {
        super(context);
        initView();
    }

    public ChatBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChatBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Panel lookups are deferred with post. Until that runs, faceLayout and quickSwitchLayout
        // are null, so every show or query call throws NullPointerException; setVisibility looks
        // the panels up itself when they are still missing.
        post(this::findViews);
    }

    void findViews() {
        faceLayout = findViewById(R.id.face_lay);
        quickSwitchLayout = findViewById(R.id.image_quick_switch);
    }

    /**
     * The setters return this so the three buttons can be chained; any button left null is skipped
     * by every select helper.
     */
    public ChatBottomView setFaceButton(View button) {
        this.faceButton = button;
        return this;
    }

    public ChatBottomView setQuickSwitchButton(View button) {
        this.quickSwitchButton = button;
        return this;
    }

    public ChatBottomView setKeyboardButton(View button) {
        this.keyboardButton = button;
        return this;
    }

    public boolean isFaceShown() {
        return faceLayout.getVisibility() == VISIBLE;
    }

    public boolean isQuickSwitchShown() {
        return quickSwitchLayout.getVisibility() == VISIBLE;
    }

    public void showFace() {
        quickSwitchLayout.setVisibility(GONE);
        faceLayout.setVisibility(VISIBLE);
        // Opening the face panel marks the quick-switch button selected and clears the face and
        // keyboard buttons.
        selectQuickSwitchButton();
    }

    public void showQuickSwitch() {
        faceLayout.setVisibility(GONE);
        quickSwitchLayout.setVisibility(VISIBLE);
        // Opening the quick-switch panel marks the keyboard button selected instead.
        selectKeyboardButton();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Covers a visibility change that arrives before the posted lookup has run.
        if (faceLayout == null || quickSwitchLayout == null) {
            findViews();
        }
        if (visibility == VISIBLE) {
            // A tag, when set, must be an Integer, or the cast below throws ClassCastException.
            // Any value other than 1 or 2 leaves both panels as they were.
            Object tag = getTag();
            if (tag != null) {
                int t = (Integer) tag;
                if (t == 1) {
                    quickSwitchLayout.setVisibility(GONE);
                    faceLayout.setVisibility(VISIBLE);
                    selectQuickSwitchButton();
                } else if (t == 2) {
                    faceLayout.setVisibility(GONE);
                    quickSwitchLayout.setVisibility(VISIBLE);
                    selectKeyboardButton();
                }
            }
        } else {
            // Hiding resets to the face button selected, closes both panels and drops the tag, so
            // the next show without a new tag opens no panel.
            selectFaceButton();
            faceLayout.setVisibility(GONE);
            quickSwitchLayout.setVisibility(GONE);
            setTag(null);
        }
    }

    private void selectFaceButton() {
        if (faceButton != null) {
            faceButton.setSelected(true);
            // The ImageCacheManager refresh runs only when a face button has been set.
            ImageCacheManager.getInstance().refresh();
        }
        if (keyboardButton != null) {
            keyboardButton.setSelected(false);
        }
        if (quickSwitchButton != null) {
            quickSwitchButton.setSelected(false);
        }
    }

    private void selectQuickSwitchButton() {
        if (faceButton != null) {
            faceButton.setSelected(false);
        }
        if (keyboardButton != null) {
            keyboardButton.setSelected(false);
        }
        if (quickSwitchButton != null) {
            quickSwitchButton.setSelected(true);
        }
    }

    private void selectKeyboardButton() {
        if (faceButton != null) {
            faceButton.setSelected(false);
        }
        if (keyboardButton != null) {
            keyboardButton.setSelected(true);
        }
        if (quickSwitchButton != null) {
            quickSwitchButton.setSelected(false);
        }
    }
}
