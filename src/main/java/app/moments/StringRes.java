/*
 * Holds named int values, one per field, with names sorted and values strictly ascending down the
 * class, so each value belongs to exactly one name here. Fields given a literal at declaration are
 * compile-time constants that the compiler copies into every class reading them. The nineteen
 * blank finals are set only in the static block, so reads of them go through this class at run
 * time and trigger its initialization. Changing a literal therefore reaches already compiled
 * callers only once they are rebuilt, while a changed static-block value is seen at once.
 */
package app.moments;

public final class StringRes {
    /**
     * The abc_ entries run without a gap from 2131820544 to 2131820570, twenty-seven consecutive
     * values, so no free value remains inside this run for a new name.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * 2131820571 is skipped between abc_toolbar_collapse_description and this entry. Gaps like
     * this mean the values are not dense, and a field's value cannot be worked out from its
     * position in the list.
     */
    public static final int anonycall_busy_call = 2131820572;
    public static final int anonycall_busy_lark = 2131820573;
    public static final int anonycall_busy_live = 2131820574;
    /**
     * The jump from 2131820574 to 2131820591 leaves sixteen values with no name in this class.
     */
    public static final int app_id_number_copy = 2131820591;
    public static final int app_name = 2131820594;
    public static final int app_notification_groupId = 2131820596;
    public static final int appbar_scrolling_view_behavior = 2131820599;
    public static final int audio_play_is_calling = 2131820600;
    public static final int audio_play_is_live_guest_link = 2131820601;
    public static final int audio_play_is_live_owner = 2131820602;
    /**
     * Blank final set in the static block to 2131820603, which sits between
     * audio_play_is_live_owner (2131820602) and audio_record_is_calling (2131820604), so the
     * ascending order holds even though the value is not written here.
     */
    public static final int audio_record_failed;
    public static final int audio_record_is_calling = 2131820604;
    public static final int audio_record_is_live = 2131820605;
    public static final int bottom_sheet_behavior = 2131820612;
    /**
     * These share their suffixes with the anonycall_busy_ fields, yet each holds its own value:
     * 2131820614 to 2131820616 here against 2131820572 to 2131820574 there.
     */
    public static final int call_busy_call = 2131820614;
    public static final int call_busy_lark = 2131820615;
    public static final int call_busy_live = 2131820616;
    public static final int cancel = 2131820621;
    public static final int character_counter_content_description = 2131820623;
    public static final int character_counter_pattern = 2131820625;
    public static final int common_dialog_moments_diss_tips = 2131820633;
    public static final int common_server_down = 2131820634;
    public static final int durationformatlong = 2131820656;
    public static final int empty_action_relationship = 2131820660;
    public static final int empty_relationship = 2131820665;
    public static final int expandable_collapse = 2131820668;
    public static final int expandable_expand = 2131820669;
    public static final int expandable_full = 2131820670;
    public static final int fab_transformation_scrim_behavior = 2131820672;
    public static final int fab_transformation_sheet_behavior = 2131820673;
    /**
     * The gt3_ entries form the unbroken run 2131820686 to 2131820698, thirteen values.
     */
    public static final int gt3_geetest_analyzing = 2131820686;
    public static final int gt3_geetest_checking = 2131820687;
    public static final int gt3_geetest_click = 2131820688;
    public static final int gt3_geetest_closed = 2131820689;
    public static final int gt3_geetest_http_error = 2131820690;
    public static final int gt3_geetest_http_timeout = 2131820691;
    public static final int gt3_geetest_pass = 2131820692;
    public static final int gt3_geetest_please_verify = 2131820693;
    public static final int gt3_geetest_success = 2131820694;
    public static final int gt3_geetest_support = 2131820695;
    public static final int gt3_geetest_try_again = 2131820696;
    public static final int gt3_request_data_error = 2131820697;
    public static final int gt3_request_net_erroe = 2131820698;
    public static final int hide_bottom_view_on_scroll_behavior = 2131820700;
    /**
     * The hms_ entries run without a gap from 2131820701 to 2131820724, twenty-four values,
     * starting right after hide_bottom_view_on_scroll_behavior at 2131820700.
     */
    public static final int hms_abort = 2131820701;
    public static final int hms_abort_message = 2131820702;
    public static final int hms_bindfaildlg_message = 2131820703;
    public static final int hms_bindfaildlg_title = 2131820704;
    public static final int hms_cancel = 2131820705;
    public static final int hms_check_failure = 2131820706;
    public static final int hms_check_no_update = 2131820707;
    public static final int hms_checking = 2131820708;
    public static final int hms_confirm = 2131820709;
    public static final int hms_download_failure = 2131820710;
    public static final int hms_download_no_space = 2131820711;
    public static final int hms_download_retry = 2131820712;
    public static final int hms_downloading = 2131820713;
    public static final int hms_downloading_loading = 2131820714;
    public static final int hms_downloading_new = 2131820715;
    public static final int hms_gamebox_name = 2131820716;
    public static final int hms_install = 2131820717;
    public static final int hms_install_message = 2131820718;
    public static final int hms_push_channel = 2131820719;
    public static final int hms_retry = 2131820720;
    public static final int hms_update = 2131820721;
    public static final int hms_update_message = 2131820722;
    public static final int hms_update_message_new = 2131820723;
    public static final int hms_update_title = 2131820724;
    public static final int image_crop_failed = 2131820731;
    public static final int image_upload_failed = 2131820732;
    public static final int live_busy_call = 2131820756;
    public static final int live_busy_guest = 2131820757;
    public static final int live_busy_owner = 2131820758;
    /**
     * The live_ values 2131820767, 2131820771, 2131820798, 2131820801 and 2131820802 are spaced
     * unevenly, so neighbouring names need not have neighbouring values.
     */
    public static final int live_cp = 2131820767;
    public static final int live_fresh = 2131820771;
    public static final int live_scp = 2131820798;
    public static final int live_svcp = 2131820801;
    public static final int live_svicp = 2131820802;
    /**
     * The moments_ entries cover 2131820822 to 2131820850 without a gap, twenty-nine values,
     * mixing literals with static-block values. Because moments_delivery_load_all (2131820825) and
     * moments_empty_hint_city (2131820830) are literals between blank finals, those two are
     * compile-time constants while their neighbours are not.
     */
    public static final int moments_comment = 2131820822;
    public static final int moments_comment_header_hint = 2131820823;
    /**
     * Blank final set to 2131820824, between moments_comment_header_hint (2131820823) and
     * moments_delivery_load_all (2131820825).
     */
    public static final int moments_comment_hint;
    public static final int moments_delivery_load_all = 2131820825;
    public static final int moments_delivery_title;
    public static final int moments_delivery_unread_limit;
    public static final int moments_detail_title;
    public static final int moments_empty_hint;
    public static final int moments_empty_hint_city = 2131820830;
    public static final int moments_empty_hint_friends;
    public static final int moments_empty_hint_recommend;
    public static final int moments_empty_hint_topic;
    public static final int moments_like_list_title;
    public static final int moments_menu_clear = 2131820835;
    public static final int moments_menu_complete = 2131820836;
    public static final int moments_menu_next = 2131820837;
    public static final int moments_menu_post = 2131820838;
    public static final int moments_menu_publish = 2131820839;
    public static final int moments_post_add_image = 2131820840;
    public static final int moments_post_anonymous_hint = 2131820841;
    public static final int moments_post_content_hint = 2131820842;
    public static final int moments_post_content_limit = 2131820843;
    /**
     * Blank final set to 2131820844, between moments_post_content_limit (2131820843) and
     * moments_post_location_hint (2131820845).
     */
    public static final int moments_post_default_title;
    public static final int moments_post_location_hint = 2131820845;
    public static final int moments_post_title;
    public static final int moments_preview_title = 2131820847;
    public static final int moments_topic_filter_title = 2131820848;
    public static final int moments_topic_select_hint = 2131820849;
    /**
     * Blank final set to 2131820850; 2131820851 has no name here, so the next field takes
     * 2131820852.
     */
    public static final int moments_topic_title;
    public static final int mtrl_chip_close_icon_content_description = 2131820852;
    /**
     * Blank final set to 2131820903, fifty-one past mtrl_chip_close_icon_content_description
     * (2131820852); 2131820904 also has no name, before no_more at 2131820905.
     */
    public static final int network_disabled;
    public static final int no_more = 2131820905;
    public static final int notify_counts = 2131820906;
    public static final int offline_tis = 2131820907;
    public static final int offline_title = 2131820908;
    /**
     * 2131820909 is skipped before this entry; the path_password_ fields then fill 2131820910 to
     * 2131820914 in a row.
     */
    public static final int password_toggle_content_description = 2131820910;
    public static final int path_password_eye = 2131820911;
    public static final int path_password_eye_mask_strike_through = 2131820912;
    public static final int path_password_eye_mask_visible = 2131820913;
    public static final int path_password_strike_through = 2131820914;
    public static final int pay_failed = 2131820915;
    /**
     * The permission_ entries cover 2131820916 to 2131820927 without a gap, but four of the twelve
     * come from the static block: the location pair at 2131820922 and 2131820923 and the record
     * pair at 2131820926 and 2131820927.
     */
    public static final int permission_alert_window_message = 2131820916;
    public static final int permission_alert_window_title = 2131820917;
    public static final int permission_camera_message = 2131820918;
    public static final int permission_camera_title = 2131820919;
    public static final int permission_dialog_cancel = 2131820920;
    public static final int permission_dialog_confirm = 2131820921;
    public static final int permission_location_message;
    public static final int permission_location_title;
    public static final int permission_notification_message = 2131820924;
    public static final int permission_notification_title = 2131820925;
    public static final int permission_record_message;
    public static final int permission_record_title;
    /**
     * 2131820928 and 2131820929 have no name, so the recycler_ run starts at 2131820930 and ends
     * at 2131820933.
     */
    public static final int recycler_load_more = 2131820930;
    public static final int recycler_loading = 2131820931;
    public static final int recycler_no_more = 2131820932;
    public static final int recycler_no_network = 2131820933;
    public static final int relationship_become_followee = 2131820947;
    public static final int relationship_become_friend = 2131820948;
    public static final int search_menu_title = 2131820961;
    public static final int settings_busy_call = 2131820976;
    public static final int settings_busy_guest = 2131820977;
    public static final int settings_busy_owner = 2131820978;
    public static final int status_bar_notification_info_overflow = 2131820996;
    public static final int title_activity_server_down = 2131821000;
    public static final int title_album = 2131821001;
    public static final int title_network_help = 2131821040;
    public static final int title_recharge = 2131821046;
    public static final int title_spam = 2131821054;
    /**
     * Within the toast_ run, 2131821066, 2131821067, 2131821069 and 2131821071 are skipped, so the
     * ten fields span twelve numbers and end at 2131821077.
     */
    public static final int toast_charge_empty_productId = 2131821064;
    public static final int toast_copy_live_url = 2131821065;
    public static final int toast_new_finance_pay_successful = 2131821068;
    public static final int toast_qq_not_installed = 2131821070;
    public static final int toast_social_share_cancel = 2131821072;
    public static final int toast_social_share_failed = 2131821073;
    public static final int toast_social_share_success = 2131821074;
    public static final int toast_unknown_url = 2131821075;
    public static final int toast_wechat_not_installed = 2131821076;
    public static final int toast_weibo_not_installed = 2131821077;
    /**
     * The ucrop_ entries take 2131821078 to 2131821085, eight consecutive values directly after
     * toast_weibo_not_installed.
     */
    public static final int ucrop_crop = 2131821078;
    public static final int ucrop_error_input_data_is_absent = 2131821079;
    public static final int ucrop_label_edit_photo = 2131821080;
    public static final int ucrop_label_original = 2131821081;
    public static final int ucrop_menu_crop = 2131821082;
    public static final int ucrop_mutate_exception_hint = 2131821083;
    public static final int ucrop_rotate = 2131821084;
    public static final int ucrop_scale = 2131821085;
    /**
     * The upsdk_ entries run without a gap from 2131821099 to 2131821121, twenty-three values.
     */
    public static final int upsdk_app_dl_installing = 2131821099;
    public static final int upsdk_app_download_info_new = 2131821100;
    public static final int upsdk_app_size = 2131821101;
    public static final int upsdk_app_version = 2131821102;
    public static final int upsdk_cancel = 2131821103;
    public static final int upsdk_checking_update_prompt = 2131821104;
    public static final int upsdk_choice_update = 2131821105;
    public static final int upsdk_connect_server_fail_prompt_toast = 2131821106;
    public static final int upsdk_detail = 2131821107;
    public static final int upsdk_getting_message_fail_prompt_toast = 2131821108;
    public static final int upsdk_install = 2131821109;
    public static final int upsdk_no_available_network_prompt_toast = 2131821110;
    public static final int upsdk_ota_app_name = 2131821111;
    public static final int upsdk_ota_cancel = 2131821112;
    public static final int upsdk_ota_force_cancel_new = 2131821113;
    public static final int upsdk_ota_notify_updatebtn = 2131821114;
    public static final int upsdk_ota_title = 2131821115;
    public static final int upsdk_storage_utils = 2131821116;
    public static final int upsdk_third_app_dl_cancel_download_prompt_ex = 2131821117;
    public static final int upsdk_third_app_dl_install_failed = 2131821118;
    public static final int upsdk_third_app_dl_sure_cancel_download = 2131821119;
    public static final int upsdk_update_check_no_new_version = 2131821120;
    public static final int upsdk_updating = 2131821121;
    /**
     * The webview_ and widget_ fields together cover 2131821135 to 2131821141 without a gap, seven
     * values.
     */
    public static final int webview_cancel_ssl_cert_invalid = 2131821135;
    public static final int webview_confirm_ssl_cert_invalid = 2131821136;
    public static final int webview_error_ssl_cert_invalid = 2131821137;
    public static final int widget_recording_dialog_cancel = 2131821138;
    public static final int widget_recording_dialog_move_up = 2131821139;
    /**
     * Blank final set to 2131821140, between widget_recording_dialog_move_up (2131821139) and
     * widget_recording_dialog_short (2131821141).
     */
    public static final int widget_recording_dialog_recording;
    public static final int widget_recording_dialog_short = 2131821141;

    static {
        // Runs once when the class initializes, before any blank final can be read. Each
        // assignment must stay, since a blank final left unassigned or assigned twice stops
        // compilation. Each value here sits between the literals of its neighbours in name order.
        // Moving one into its declaration keeps its number but turns it into a compile-time
        // constant again.
        audio_record_failed = 2131820603;
        moments_comment_hint = 2131820824;
        moments_delivery_title = 2131820826;
        moments_delivery_unread_limit = 2131820827;
        moments_detail_title = 2131820828;
        moments_empty_hint = 2131820829;
        moments_empty_hint_friends = 2131820831;
        moments_empty_hint_recommend = 2131820832;
        moments_empty_hint_topic = 2131820833;
        moments_like_list_title = 2131820834;
        moments_post_default_title = 2131820844;
        moments_post_title = 2131820846;
        moments_topic_title = 2131820850;
        network_disabled = 2131820903;
        permission_location_message = 2131820922;
        permission_location_title = 2131820923;
        permission_record_message = 2131820926;
        permission_record_title = 2131820927;
        widget_recording_dialog_recording = 2131821140;
    }
}
