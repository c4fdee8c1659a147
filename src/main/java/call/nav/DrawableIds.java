/*
 * Copies drawable resource ids from the app's R class into constants of this package, so code here
 * can name them without importing that R. Each field only forwards one R.drawable value. Renaming
 * or deleting a drawable therefore stops this class from compiling until the matching line
 * changes.
 */
package call.nav;

import me.obvenia.obvenia.R;

/** Drawables the voice-record view, the music-see pages and RichTextView show. */
public final class DrawableIds {
    /**
     * Drawables of the call screens and the audio record view.
     */
    public static final int call_bg_default = R.drawable.call_bg_default;
    public static final int discovery_audio_record = R.drawable.discovery_audio_record;
    public static final int discovery_audio_record_end = R.drawable.discovery_audio_record_end;
    public static final int discovery_record_audio_play = R.drawable.discovery_record_audio_play;
    // Music see (CyroTix) pages
    public static final int ic_default_avatar = R.drawable.ic_default_avatar;
    public static final int music_see_add = R.drawable.music_see_add;
    public static final int music_see_homepage_source_qq = R.drawable.music_see_homepage_source_qq;
    public static final int music_see_homepage_source_wy = R.drawable.music_see_homepage_source_wy;
    /**
     * The last three are used by the moments views and the rich-text web link.
     */
    public static final int moments_host = R.drawable.moments_host;
    public static final int moments_icon_private = R.drawable.moments_icon_private;
    public static final int widget_rich_text_web = R.drawable.widget_rich_text_web;

    /**
     * The private constructor keeps the class a holder of constants only.
     */
    private DrawableIds() {
    }
}
