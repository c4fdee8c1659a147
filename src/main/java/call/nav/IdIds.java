/*
 * Copies view ids from the app's R class into constants of this package, grouped by the screens
 * whose layouts define them. Code here finds views through these names without importing that R.
 * Each field forwards one R.id value, so an id renamed in a layout has to be renamed here too, or
 * this class stops compiling.
 */
package call.nav;

import me.obvenia.obvenia.R;

/** View ids the voice-record view and the music-see pages look up. */
public final class IdIds {
    /**
     * Views of the audio record layout: its container, record button, close button, duration and
     * start labels, and the animated view.
     */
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

    // Call screens (incoming and outgoing)
    public static final int iv_answer_call = R.id.iv_answer_call;
    public static final int iv_call_bg = R.id.iv_call_bg;
    public static final int iv_hangup = R.id.iv_hangup;
    public static final int iv_push_top = R.id.iv_push_top;
    public static final int iv_start_userinfo = R.id.iv_start_userinfo;
    public static final int ll_action_container = R.id.ll_action_container;
    public static final int ll_answer_call = R.id.ll_answer_call;
    public static final int ll_enter_userinfo = R.id.ll_enter_userinfo;
    public static final int ll_reject_call = R.id.ll_reject_call;
    public static final int smooth_drag_layout = R.id.smooth_drag_layout;
    public static final int tv_call_duration = R.id.tv_call_duration;
    public static final int tv_charge_free_guide = R.id.tv_charge_free_guide;
    public static final int tv_mute_control = R.id.tv_mute_control;
    public static final int tv_nickname = R.id.tv_nickname;
    public static final int tv_tag = R.id.tv_tag;
    public static final int tv_voice_mode = R.id.tv_voice_mode;

    /**
     * The private constructor keeps the class a holder of constants only.
     */
    private IdIds() {
    }
}
