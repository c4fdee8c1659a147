/*
 * Centered white recharge prompt box that sets its own size, padding and scale in code, then wires
 * its three buttons to the hosting call activity. Each click handler checks that the context is
 * that activity and does nothing otherwise.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.activity.AgoraWildCallActivity;
import me.obvenia.obvenia.util.DensityUtil;

/**
 * 提醒用户充值的弹框
 */
public class AutoChargeView extends FrameLayout {

    public AutoChargeView(Context context) {
        this(context, null);
    }

    public AutoChargeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoChargeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setId(R.id.fl_auto_charge_view);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_auto_charge_view, this, true);

        setBackgroundColor(getResources().getColor(R.color.white));
        // Width is 80% of the screen width, truncated: a 1080 px wide display gives 864 px. Height
        // is a fixed 160 dp.
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
        int height = DensityUtil.dp2px(getContext(), 160.0F);
        // These are FrameLayout params with center gravity, so the box is centered when its parent
        // is a FrameLayout.
        LayoutParams layoutParams = new LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);
        int padding = DensityUtil.dp2px(getContext(), 14.0F);
        setPadding(padding, padding, padding, padding);

        // The box starts drawn at one and a half times its size; nothing in this class scales it
        // back.
        setScaleX(1.5f);
        setScaleY(1.5f);
        // Listeners are bound from the view's queued runnables rather than inline, so taps before
        // that runnable runs reach no handler.
        post(this::bindClickListeners);
    }

    void bindClickListeners() {
        ((TextView) findViewById(R.id.tv_go_charge)).setOnClickListener(this::onLeftButtonClick);
        ((TextView) findViewById(R.id.tv_charge)).setOnClickListener(this::onChargeClick);
        ImageView closeImageView = (ImageView) findViewById(R.id.iv_close_charge);
        closeImageView.setColorFilter(Color.BLACK);
        closeImageView.setOnClickListener(this::onCloseClick);
    }

    void onLeftButtonClick(View view) {
        Context context = getContext();
        // getContext is the inflating context; if that is a wrapper rather than the activity
        // itself, the tap is ignored.
        if (context instanceof AgoraWildCallActivity) {
            ((AgoraWildCallActivity) context).onGoChargeClick();
        }
    }

    void onChargeClick(View view) {
        Context context = getContext();
        if (context instanceof AgoraWildCallActivity) {
            ((AgoraWildCallActivity) context).onChargeClick();
        }
    }

    void onCloseClick(View view) {
        Context context = getContext();
        if (context instanceof AgoraWildCallActivity) {
            ((AgoraWildCallActivity) context).onCloseChargeClick();
        }
    }
}
