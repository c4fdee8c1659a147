/*
 * A container for two bottom panels, an expression panel and an image quick-switch panel; each
 * show method makes one visible and hides the other. The child lookups are posted so they run
 * after construction. Until then the getters return null and the show methods skip the missing
 * panels. Setting the container to GONE also hides both panels.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import me.obvenia.obvenia.R;

public class FeedBottomActionView extends FrameLayout {

    private boolean consuming = false;
    private FeedImageQuickSwitchView quickSwitchView;
    private ExpressionPanelView expressionPanel;

    public FeedBottomActionView(Context context) {
        super(context);
        init();
    }

    public FeedBottomActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FeedBottomActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Posted because children added by layout inflation are not yet present while the
        // constructor runs.
        this.post(() -> bindViews());
    }

    void bindViews() {
        expressionPanel = (ExpressionPanelView)findViewById(R.id.v_express_panel);
        quickSwitchView = (FeedImageQuickSwitchView)findViewById(R.id.v_image_quick_switch_panel);
    }

    public FeedImageQuickSwitchView getImageQuickSwitchView() {
        return quickSwitchView;
    }

    public ExpressionPanelView getExpressionPanelView() {
        return expressionPanel;
    }

    public void showExpressionPanel() {
        if (expressionPanel != null) {
            expressionPanel.setVisibility(VISIBLE);
        }
        if (quickSwitchView != null) {
            quickSwitchView.setVisibility(GONE);
        }
    }

    public void showQuickSwitch() {
        if (quickSwitchView != null) {
            quickSwitchView.setVisibility(VISIBLE);
        }
        if (expressionPanel != null) {
            expressionPanel.setVisibility(GONE);
        }
    }

    public void setConsuming(boolean consuming) {
        this.consuming = consuming;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only GONE resets the panels, so a later show call is needed to display one again.
        // VISIBLE and INVISIBLE leave the panels as they were.
        if (visibility == GONE) {
            if (quickSwitchView != null) {
                quickSwitchView.setVisibility(GONE);
            }
            if (expressionPanel != null) {
                expressionPanel.setVisibility(GONE);
            }
        }
    }
}
