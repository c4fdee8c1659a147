/*
 * Mirrors drawable resource ids from the app module's R class; each field is an id to load, for
 * example with setImageResource, not a Drawable.
 */
package app.im.chat;

/** The drawable resources the IM screens name through this class. */
public final class ResDrawable {
    public static final int gender_female = me.obvenia.obvenia.R.drawable.gender_female;
    public static final int gender_male = me.obvenia.obvenia.R.drawable.gender_male;
    public static final int shape_audio_bar_female = me.obvenia.obvenia.R.drawable.shape_audio_bar_female;
    public static final int shape_audio_bar_male = me.obvenia.obvenia.R.drawable.shape_audio_bar_male;

    private ResDrawable() {
    }
}
