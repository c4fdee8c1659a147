/*
 * Holds eleven R.layout ids as static fields under the resources' own names, ready to pass to an
 * inflater or setContentView. They fall into common_ activity, fragment and item layouts, one
 * notification layout and three widget_ layouts.
 */
package app.call.common;

import me.obvenia.obvenia.R;

/**
 * Layout ids, read by name (R.layout) where the code uses a holder class instead of R.
 */
public final class LayoutRes {

    public static final int common_activity_post_preview = R.layout.common_activity_post_preview;
    public static final int common_activity_server_down = R.layout.common_activity_server_down;
    /**
     * Shares its name with SpamActivity, the view ReportPresenter works with.
     */
    public static final int common_activity_spam = R.layout.common_activity_spam;
    public static final int common_activity_wallet = R.layout.common_activity_wallet;
    public static final int common_fragment_wallet_native = R.layout.common_fragment_wallet_native;
    public static final int common_fragment_wallet_web = R.layout.common_fragment_wallet_web;
    public static final int common_item_album_view_pager = R.layout.common_item_album_view_pager;
    public static final int notification_message = R.layout.notification_message;
    public static final int widget_breath_avatar_view = R.layout.widget_breath_avatar_view;
    public static final int widget_gift_combo = R.layout.widget_gift_combo;
    public static final int widget_recording_audio = R.layout.widget_recording_audio;

    /**
     * Constants only; never instantiated.
     */
    private LayoutRes() {
    }
}
