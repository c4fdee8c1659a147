/*
 * Audio event for a prepared clip, carrying its duration and play mode, or instead an
 * AudioPlayConfig. The two public constructors fill disjoint fields. One sets the inherited
 * audio_url plus duration and play_mode, leaving config null. The other sets only config, leaving
 * both ints at 0. The Parcel form appends duration, then play_mode, after the AudioEvent state and
 * omits config.
 */
package me.obvenia.obvenia.model.agora;

import android.os.Parcel;
import android.os.Parcelable;

import me.obvenia.obvenia.service.audio.AudioPlayConfig;

public class AudioPreparedCompleteEvent extends AudioEvent {

    public int duration;
    public int play_mode;
    private AudioPlayConfig config;
    public AudioPreparedCompleteEvent(String audio_url, int play_mode, int durantion) {
        this.audio_url = audio_url;
        this.duration = durantion;
        this.play_mode = play_mode;
    }

    public AudioPreparedCompleteEvent(AudioPlayConfig config) {
        this.config = config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.duration);
        dest.writeInt(this.play_mode);
    }

    protected AudioPreparedCompleteEvent(Parcel in) {
        super(in);
        // Read order matches writeToParcel: duration comes before play_mode, since both are plain
        // ints that a swap would silently exchange.
        this.duration = in.readInt();
        this.play_mode = in.readInt();
    }

    public static final Parcelable.Creator<AudioPreparedCompleteEvent> CREATOR = new Parcelable.Creator<AudioPreparedCompleteEvent>() {
        @Override
        public AudioPreparedCompleteEvent createFromParcel(Parcel source) {
            return new AudioPreparedCompleteEvent(source);
        }

        @Override
        public AudioPreparedCompleteEvent[] newArray(int size) {
            return new AudioPreparedCompleteEvent[size];
        }
    };
}
