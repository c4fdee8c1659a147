/*
 * Collects layout resource ids copied from R.layout under their own names, grouped under short
 * headings; the private constructor keeps the class from being instantiated.
 */
package app.resources;

import me.obvenia.obvenia.R;

/**
 * Layouts, read by name (R.layout) where the code uses a holder class instead of R.
 */
public final class LayoutIds {

    /**
     * Each value can be passed wherever a layout id is expected, such as setContentView or
     * LayoutInflater.inflate.
     */
    public static final int user_activity_phone_login = R.layout.user_activity_phone_login;
    public static final int user_activity_verify_phone = R.layout.user_activity_verify_phone;
    /**
     * user_item_login_account and user_item_switch_account are two separate layouts; each field
     * copies its own id.
     */
    public static final int user_item_login_account = R.layout.user_item_login_account;
    public static final int user_item_switch_account = R.layout.user_item_switch_account;
    public static final int user_layout_identifying_code = R.layout.user_layout_identifying_code;
    public static final int user_layout_phonecode_item = R.layout.user_layout_phonecode_item;
    public static final int user_layout_phonecode_title = R.layout.user_layout_phonecode_title;
    public static final int user_layout_popup_window_login_account = R.layout.user_layout_popup_window_login_account;
    public static final int user_settings_dialog_service_contact = R.layout.user_settings_dialog_service_contact;
    public static final int user_settings_item_service_contact = R.layout.user_settings_item_service_contact;

    // Achievements
    public static final int user_item_achivement = R.layout.user_item_achivement;
    // IM, search and buddy lists
    public static final int layout_load_more = R.layout.layout_load_more;
    /**
     * A layout copied here must still exist in the resources; deleting or renaming its XML file
     * removes the R.layout field and this class stops compiling.
     */
    public static final int user_item_avatar_indicator = R.layout.user_item_avatar_indicator;
    public static final int user_item_buddy_list = R.layout.user_item_buddy_list;
    public static final int user_item_chat_room_list = R.layout.user_item_chat_room_list;
    public static final int user_item_search_buddy = R.layout.user_item_search_buddy;
    public static final int user_item_search_cluster = R.layout.user_item_search_cluster;
    public static final int user_item_search_header = R.layout.user_item_search_header;
    public static final int user_item_select_label = R.layout.user_item_select_label;
    public static final int user_item_sub_label = R.layout.user_item_sub_label;
    public static final int user_layout_search_bridge_footer = R.layout.user_layout_search_bridge_footer;
    public static final int user_pop_copy_account = R.layout.user_pop_copy_account;
    public static final int user_pop_label_rule = R.layout.user_pop_label_rule;
    public static final int user_pop_search_labels = R.layout.user_pop_search_labels;

    // Live room gift and guest lists
    public static final int live_item_gift = R.layout.live_item_gift;
    /**
     * Field names here equal the layout file names, since R.layout names come from the file names;
     * a renamed file needs a renamed field.
     */
    public static final int live_item_guest = R.layout.live_item_guest;

    /**
     * The class holds only static fields, so the constructor is private.
     */
    private LayoutIds() {
    }
}
