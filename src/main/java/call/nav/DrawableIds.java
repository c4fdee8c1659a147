package call.nav;

import me.obvenia.obvenia.R;

/** Drawables the voice-record view and the music-see pages show. */
public final class DrawableIds {
    public static final int discovery_audio_record = R.drawable.discovery_audio_record;
    public static final int discovery_audio_record_end = R.drawable.discovery_audio_record_end;
    public static final int discovery_record_audio_play = R.drawable.discovery_record_audio_play;

    private DrawableIds() {
    }
}
