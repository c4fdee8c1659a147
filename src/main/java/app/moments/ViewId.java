/*
 * Copies the generated view id ints into constants under the moments package so its screens can
 * use them without importing R. Each field is only an alias with the same value as the R.id field
 * of the same name. Dropping or renaming that id in every layout makes this class fail to compile.
 * The resource build assigns these numbers and can change them between builds, so they suit
 * lookups at run time but not storage.
 */
package app.moments;

import me.obvenia.obvenia.R;

/** View ids the moments screens look up. */
public final class ViewId {
    /**
     * All layouts that use the same id name share one R.id value, so a constant here finds a view
     * of that name in whichever layout the lookup runs on.
     */
    public static final int giv_moment_images = R.id.giv_moment_images;
    public static final int iv_audio = R.id.iv_audio;
    public static final int iv_avatar = R.id.iv_avatar;
    public static final int iv_delete = R.id.iv_delete;
    public static final int iv_emotion_audio = R.id.iv_emotion_audio;
    public static final int iv_emotion_photo = R.id.iv_emotion_photo;
    public static final int iv_gender = R.id.iv_gender;
    public static final int iv_item_more = R.id.iv_item_more;
    public static final int iv_like = R.id.iv_like;
    public static final int iv_moment_download = R.id.iv_moment_download;
    public static final int iv_moment_play = R.id.iv_moment_play;
    public static final int iv_photo = R.id.iv_photo;
    public static final int iv_private = R.id.iv_private;
    public static final int iv_thingLive = R.id.iv_thingLive;
    public static final int line = R.id.line;
    public static final int ll_empty = R.id.ll_empty;
    public static final int ll_moment_voice = R.id.ll_moment_voice;
    public static final int ll_network_error = R.id.ll_network_error;
    public static final int rcv_moment_comment = R.id.rcv_moment_comment;
    public static final int rcv_moments = R.id.rcv_moments;
    public static final int rl_like = R.id.rl_like;
    public static final int rl_likers_container = R.id.rl_likers_container;
    public static final int table_view_feed = R.id.table_view_feed;
    public static final int tv_comment = R.id.tv_comment;
    public static final int tv_comment_content = R.id.tv_comment_content;
    public static final int tv_create_time = R.id.tv_create_time;
    public static final int tv_emotion_content = R.id.tv_emotion_content;
    public static final int tv_emotion_voice_content = R.id.tv_emotion_voice_content;
    public static final int tv_empty_action = R.id.tv_empty_action;
    public static final int tv_empty_label = R.id.tv_empty_label;
    public static final int tv_like_num = R.id.tv_like_num;
    public static final int tv_location = R.id.tv_location;
    public static final int tv_moment_voice_duration = R.id.tv_moment_voice_duration;
    public static final int tv_moment_voice_text = R.id.tv_moment_voice_text;
    public static final int tv_name = R.id.tv_name;
    public static final int tv_network_action = R.id.tv_network_action;
    public static final int tv_no_comment_tips = R.id.tv_no_comment_tips;
    public static final int tv_publish = R.id.tv_publish;
    public static final int tv_recommend_topics = R.id.tv_recommend_topics;
    public static final int tv_record_label = R.id.tv_record_label;
    public static final int tv_time = R.id.tv_time;
    public static final int unread_hint = R.id.unread_hint;
    public static final int v_expandable_content = R.id.v_expandable_content;

    /**
     * Private and empty, so the class cannot be instantiated.
     */
    private ViewId() {
    }
}
