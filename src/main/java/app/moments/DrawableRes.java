/*
 * Names the drawable resource ids the moments screens set on their views, each copied from the
 * R.drawable field with the same name. A drawable renamed or removed from the resources makes this
 * class fail to compile. It keeps no state.
 */
package app.moments;

import me.obvenia.obvenia.R;

/** Drawables the moments screens show. */
public final class DrawableRes {
    public static final int gender_female = R.drawable.gender_female;
    public static final int gender_male = R.drawable.gender_male;
    public static final int ic_default_avatar = R.drawable.ic_default_avatar;
    public static final int moments_delivery_audio = R.drawable.moments_delivery_audio;
    public static final int moments_delivery_friend = R.drawable.moments_delivery_friend;
    public static final int moments_delivery_like_selected = R.drawable.moments_delivery_like_selected;
    public static final int moments_like_default = R.drawable.moments_like_default;
    public static final int moments_like_selected = R.drawable.moments_like_selected;
    public static final int shape_audio_bar_female = R.drawable.shape_audio_bar_female;
    public static final int shape_audio_bar_male = R.drawable.shape_audio_bar_male;

    /**
     * Private and empty, so the class cannot be instantiated.
     */
    private DrawableRes() {
    }
}
