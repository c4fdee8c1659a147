/*
 * Holds drawable resource ids copied from R.drawable under the same names; the private constructor
 * keeps the class from being instantiated.
 */
package app.resources;

import me.obvenia.obvenia.R;

/**
 * Drawables, read by name (R.drawable) where the code uses a holder class instead of R.
 */
public final class DrawableIds {

    /**
     * Each value is an id; load it with setImageResource, ContextCompat.getDrawable or a similar
     * call that takes a drawable id.
     */
    public static final int audio_download_failed = R.drawable.audio_download_failed;
    public static final int audio_downloading = R.drawable.audio_downloading;
    public static final int audio_play_animation = R.drawable.audio_play_animation;
    /**
     * A separate id from audio_play_animation; the two names refer to two different drawable
     * resources.
     */
    public static final int audio_play_frame_2 = R.drawable.audio_play_frame_2;
    public static final int gender_female = R.drawable.gender_female;
    public static final int gender_male = R.drawable.gender_male;
    public static final int user_default_jack = R.drawable.user_default_jack;
    public static final int user_normal_label_default = R.drawable.user_normal_label_default;
    public static final int user_normal_label_selected = R.drawable.user_normal_label_selected;
    public static final int user_privacy_label_default = R.drawable.user_privacy_label_default;
    public static final int user_privacy_label_selected = R.drawable.user_privacy_label_selected;
    public static final int user_search_down = R.drawable.user_search_down;
    public static final int user_search_up = R.drawable.user_search_up;

    private DrawableIds() {
    }
}
