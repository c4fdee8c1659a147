/*
 * Copies layout resource ids from the app's R class into constants of this package, so inflating
 * code here can name them without importing that R. Each field forwards one R.layout value, so
 * renaming a layout file means changing its line here.
 */
package call.nav;

import me.obvenia.obvenia.R;

/** Layouts the voice-record view and the music-see pages inflate. */
public final class LayoutIds {
    /**
     * The audio record view's layout, used by the record widget.
     */
    public static final int discovery_layout_audio_record = R.layout.discovery_layout_audio_record;

    // Music see (CyroTix) pages
    public static final int layout_load_more = R.layout.layout_load_more;
    public static final int music_see_fragment_cd_list = R.layout.music_see_fragment_cd_list;
    public static final int music_see_fragment_cd_tab = R.layout.music_see_fragment_cd_tab;
    public static final int music_see_fragment_homepage = R.layout.music_see_fragment_homepage;
    public static final int music_see_item_homepage = R.layout.music_see_item_homepage;
    public static final int music_see_item_song_list = R.layout.music_see_item_song_list;
    public static final int music_see_item_song_list_add = R.layout.music_see_item_song_list_add;

    /**
     * The call history, incoming call and outgoing call activity layouts.
     */
    public static final int call_activity_call_history = R.layout.call_activity_call_history;
    public static final int call_activity_call_in = R.layout.call_activity_call_in;
    public static final int call_activity_call_out = R.layout.call_activity_call_out;

    /**
     * The private constructor keeps the class a holder of constants only.
     */
    private LayoutIds() {
    }
}
