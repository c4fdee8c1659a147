package app.resources;

import me.obvenia.obvenia.R;

/**
 * Layouts, read by name (R.layout) where the code uses a holder class instead of R.
 */
public final class LayoutIds {

    public static final int user_activity_phone_login = R.layout.user_activity_phone_login;
    public static final int user_activity_verify_phone = R.layout.user_activity_verify_phone;
    public static final int user_item_login_account = R.layout.user_item_login_account;
    public static final int user_item_switch_account = R.layout.user_item_switch_account;
    public static final int user_layout_phonecode_item = R.layout.user_layout_phonecode_item;
    public static final int user_layout_phonecode_title = R.layout.user_layout_phonecode_title;
    public static final int user_layout_popup_window_login_account = R.layout.user_layout_popup_window_login_account;
    public static final int user_settings_dialog_service_contact = R.layout.user_settings_dialog_service_contact;
    public static final int user_settings_item_service_contact = R.layout.user_settings_item_service_contact;

    // Achievements
    public static final int user_item_achivement = R.layout.user_item_achivement;

    private LayoutIds() {
    }
}
