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

    // Call history
    public static final int table_view_new_call_record_list = R.id.table_view_new_call_record_list;
    public static final int tv_new_call_record_empty = R.id.tv_new_call_record_empty;
    public static final int tv_new_call_record_tip = R.id.tv_new_call_record_tip;

    private IdIds() {
    }
}
