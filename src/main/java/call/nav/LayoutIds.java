package call.nav;

import me.obvenia.obvenia.R;

/** Layouts the voice-record view and the music-see pages inflate. */
public final class LayoutIds {
    public static final int discovery_layout_audio_record = R.layout.discovery_layout_audio_record;

    public static final int call_activity_call_history = R.layout.call_activity_call_history;
    public static final int call_activity_call_in = R.layout.call_activity_call_in;
    public static final int call_activity_call_out = R.layout.call_activity_call_out;

    private LayoutIds() {
    }
}
