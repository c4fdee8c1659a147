/*
 * Exposes the BreathAvatarView attribute array and the indexes into it, for reading a view's XML
 * attributes through obtainStyledAttributes. Each index is one attribute's position in the array,
 * so a value is read as typedArray.getX(BreathAvatarView_breathColor, default) on the array
 * obtained with BreathAvatarView.
 */
package app.call.common;

import me.obvenia.obvenia.R;

/**
 * Styleable attribute arrays and indexes, read by name (R.styleable) where the code uses a holder
 * class instead of R.
 */
public final class StyleableRes {

    public static final int[] BreathAvatarView = R.styleable.BreathAvatarView;
    public static final int BreathAvatarView_avatarBoderColor = R.styleable.BreathAvatarView_avatarBoderColor;
    public static final int BreathAvatarView_avatarBoderWidth = R.styleable.BreathAvatarView_avatarBoderWidth;
    public static final int BreathAvatarView_breathColor = R.styleable.BreathAvatarView_breathColor;
    public static final int BreathAvatarView_extraHeight = R.styleable.BreathAvatarView_extraHeight;
    public static final int BreathAvatarView_extraWidth = R.styleable.BreathAvatarView_extraWidth;

    private StyleableRes() {
    }
}
