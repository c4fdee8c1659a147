/*
 * Describes a call candidate: money, channel details, a local voice path, the own nickname and the
 * other User's profile with images, tags, voice and hints.
 */
package me.obvenia.obvenia.model.agora;

import java.util.ArrayList;
import java.util.List;

import me.obvenia.obvenia.model.ImageModel;
import me.obvenia.obvenia.model.VoiceModel;

public class AgoraCandidate {

    public int money;
    public String channel_id;
    public String local_voice_url;
    public String my_nickname;
    public User user;
    public int channel;


    /**
     * Declared as an inner, non-static class, so each User instance belongs to an enclosing
     * AgoraCandidate and cannot be created without one.
     */
    public class User {
        public String avatar;
        public String avatar_thumbnail;
        public String birthday;
        /**
         * Starts as an empty list, as does hint, so reading either before it is assigned does not
         * hit null.
         */
        public List<ImageModel> images = new ArrayList<>();
        public String nickname;
        public String pic;
        public int price;
        public String[] tags;
        public int uid;
        public VoiceModel voice;
        public List<AgoraHint> hint = new ArrayList<>();
    }
}
