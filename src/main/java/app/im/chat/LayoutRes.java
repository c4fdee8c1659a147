/*
 * Copies layout ids from the app module's R class into constants the IM code can reference. Each
 * field is the R.layout value of the same name, so a renamed or removed layout breaks compilation
 * here. The private constructor keeps the class from being instantiated.
 */
package app.im.chat;

/** The layout resources the IM screens name through this class. */
public final class LayoutRes {
    public static final int im_activity_chat = me.obvenia.obvenia.R.layout.im_activity_chat;
    public static final int im_activity_chatroom_create = me.obvenia.obvenia.R.layout.im_activity_chatroom_create;
    public static final int im_activity_chatroom_launch = me.obvenia.obvenia.R.layout.im_activity_chatroom_launch;
    public static final int im_activity_chatroom_list = me.obvenia.obvenia.R.layout.im_activity_chatroom_list;
    public static final int im_dialog_greet_diss = me.obvenia.obvenia.R.layout.im_dialog_greet_diss;
    public static final int im_dialog_greet_like = me.obvenia.obvenia.R.layout.im_dialog_greet_like;
    public static final int im_fragment_stickers = me.obvenia.obvenia.R.layout.im_fragment_stickers;
    public static final int im_item_greet_message = me.obvenia.obvenia.R.layout.im_item_greet_message;

    private LayoutRes() {
    }
}
