package call.nav;

import me.obvenia.obvenia.R;

/** View ids the voice-record view and the music-see pages look up. */
public final class IdIds {
    public static final int fl_online_audio_record = R.id.fl_online_audio_record;
    public static final int iv_online_audio_record = R.id.iv_online_audio_record;
    public static final int iv_online_audio_record_close = R.id.iv_online_audio_record_close;
    public static final int tv_online_audio_duration = R.id.tv_online_audio_duration;
    public static final int tv_online_audio_start = R.id.tv_online_audio_start;
    public static final int v_animation = R.id.v_animation;

    // Music see (CyroTix) pages
    public static final int iv_edit = R.id.iv_edit;
    public static final int iv_homepage = R.id.iv_homepage;
    public static final int iv_homepage_source = R.id.iv_homepage_source;
    public static final int iv_song = R.id.iv_song;
    public static final int ll_network_error = R.id.ll_network_error;
    public static final int ll_parent = R.id.ll_parent;
    public static final int recycler_homepage_list = R.id.recycler_homepage_list;
    public static final int recycler_song_list = R.id.recycler_song_list;
    public static final int tab_cd_list = R.id.tab_cd_list;
    public static final int tv_empty = R.id.tv_empty;
    public static final int tv_loading = R.id.tv_loading;
    public static final int tv_name = R.id.tv_name;
    public static final int tv_network_action = R.id.tv_network_action;
    public static final int v_homepage_border = R.id.v_homepage_border;
    public static final int vp_cd_list = R.id.vp_cd_list;

    // Call history
    public static final int table_view_new_call_record_list = R.id.table_view_new_call_record_list;
    public static final int tv_new_call_record_empty = R.id.tv_new_call_record_empty;
    public static final int tv_new_call_record_tip = R.id.tv_new_call_record_tip;

    private IdIds() {
    }
}
