/*
 * Mirrors view ids from the app module's R class, so IM code can call findViewById or compare a
 * view's id through this one class. Each field equals the R.id value of the same name, and
 * removing that id from the resources stops the build here. The values are assigned at build time
 * and can differ between builds, so they should never be stored or sent anywhere outside the
 * running app.
 */
package app.im.chat;

/** The id resources the IM screens name through this class. */
public final class ResId {
    /**
     * aapt gives distinct names distinct ids, so a when or switch on a view's id can match against
     * these fields without two branches colliding.
     */
    public static final int chat_bottom_view = me.obvenia.obvenia.R.id.chat_bottom_view;
    public static final int et_text_input = me.obvenia.obvenia.R.id.et_text_input;
    public static final int fl_greeting_diss = me.obvenia.obvenia.R.id.fl_greeting_diss;
    public static final int fl_greeting_like = me.obvenia.obvenia.R.id.fl_greeting_like;
    public static final int fl_greeting_send_msg = me.obvenia.obvenia.R.id.fl_greeting_send_msg;
    public static final int iv_greeting_avatar = me.obvenia.obvenia.R.id.iv_greeting_avatar;
    public static final int iv_greeting_avatar_gender = me.obvenia.obvenia.R.id.iv_greeting_avatar_gender;
    public static final int iv_greeting_dl = me.obvenia.obvenia.R.id.iv_greeting_dl;
    public static final int iv_greeting_play = me.obvenia.obvenia.R.id.iv_greeting_play;
    public static final int iv_mode_call = me.obvenia.obvenia.R.id.iv_mode_call;
    public static final int iv_mode_image = me.obvenia.obvenia.R.id.iv_mode_image;
    public static final int iv_mode_multi = me.obvenia.obvenia.R.id.iv_mode_multi;
    public static final int iv_mode_red_envelope = me.obvenia.obvenia.R.id.iv_mode_red_envelope;
    public static final int iv_mode_sticker = me.obvenia.obvenia.R.id.iv_mode_sticker;
    public static final int iv_mode_text_sound = me.obvenia.obvenia.R.id.iv_mode_text_sound;
    public static final int iv_settings = me.obvenia.obvenia.R.id.iv_settings;
    public static final int ll_greeting = me.obvenia.obvenia.R.id.ll_greeting;
    public static final int ll_greeting_like_or_diss = me.obvenia.obvenia.R.id.ll_greeting_like_or_diss;
    public static final int ll_greeting_voice = me.obvenia.obvenia.R.id.ll_greeting_voice;
    public static final int ll_navigation = me.obvenia.obvenia.R.id.ll_navigation;
    public static final int menu_complete = me.obvenia.obvenia.R.id.menu_complete;
    public static final int recycler_messages = me.obvenia.obvenia.R.id.recycler_messages;
    public static final int swipe_table_layout = me.obvenia.obvenia.R.id.swipe_table_layout;
    public static final int toolbar_sub_title = me.obvenia.obvenia.R.id.toolbar_sub_title;
    public static final int tv_greeting_content = me.obvenia.obvenia.R.id.tv_greeting_content;
    public static final int tv_greeting_source = me.obvenia.obvenia.R.id.tv_greeting_source;
    public static final int tv_greeting_voice_duration = me.obvenia.obvenia.R.id.tv_greeting_voice_duration;
    public static final int tv_greeting_voice_text = me.obvenia.obvenia.R.id.tv_greeting_voice_text;
    public static final int tv_nick_name = me.obvenia.obvenia.R.id.tv_nick_name;
    public static final int tv_send_text = me.obvenia.obvenia.R.id.tv_send_text;
    public static final int tv_time = me.obvenia.obvenia.R.id.tv_time;
    public static final int tv_unread_message = me.obvenia.obvenia.R.id.tv_unread_message;
    public static final int v_audio_record = me.obvenia.obvenia.R.id.v_audio_record;
    public static final int view_line = me.obvenia.obvenia.R.id.view_line;

    /**
     * Private, so the class serves only as a holder of constants and is never instantiated.
     */
    private ResId() {
    }
}
