/*
 * Holds int constants for string resources, with no methods and no mutable state, arranged under
 * section comments. Across every constant here, a name that sorts later by character code has a
 * larger value, whatever its section or declared position. Every value lies above all the values
 * in the animation, array and layout classes. As compile-time constants, the values are copied
 * into the classes that read them, so those classes must be rebuilt after any value changes.
 * Several names are close but carry different values, so pick each constant by its exact name.
 */
package app.resources;

public final class StringResources {

    /******************应用属性***********************************/

    public static final int app_name = 2131820594;
    /**
     * app_name is declared first, yet its value 2131820594 falls in the middle of this group. The
     * group's twelve values run from 2131820587 (app_id) to 2131820598 (app_user_agreement_tips)
     * in name order.
     */
    public static final int app_name_app = 2131820595;
    public static final int app_id = 2131820587;
    public static final int app_id_login = 2131820588;
    public static final int app_id_login_tips = 2131820589;
    public static final int app_id_number = 2131820590;
    public static final int app_id_number_copy = 2131820591;
    public static final int app_id_number_delete_tips = 2131820592;
    public static final int app_id_register_tips = 2131820593;
    public static final int app_notification_groupId = 2131820596;
    public static final int app_user_agreement = 2131820597;
    public static final int app_user_agreement_tips = 2131820598;

    /******************Dialog***********************************/

    public static final int permission_dialog_cancel = 2131820920;
    /**
     * The two dialog buttons take 2131820920 and 2131820921. These lie inside the span 2131820916
     * to 2131820927 held by the twelve entries of this section, because "permission_dialog" sorts
     * between "permission_camera" and "permission_location".
     */
    public static final int permission_dialog_confirm = 2131820921;

    //拍摄权限
    public static final int permission_camera_title = 2131820919;
    /**
     * In each permission pair, the message value is one less than its title, since "message" sorts
     * before "title". For example, the camera title is 2131820919 and the camera message is
     * 2131820918.
     */
    public static final int permission_camera_message = 2131820918;
    //录音权限
    public static final int permission_record_title = 2131820927;
    public static final int permission_record_message = 2131820926;
    //定位权限
    public static final int permission_location_title = 2131820923;
    public static final int permission_location_message = 2131820922;
    //通知权限
    public static final int permission_notification_title = 2131820925;
    public static final int permission_notification_message = 2131820924;
    //悬浮窗权限
    public static final int permission_alert_window_title = 2131820917;
    /**
     * The alert window pair holds the lowest values of this section, 2131820916 and 2131820917,
     * because "alert" sorts first among the permission kinds.
     */
    public static final int permission_alert_window_message = 2131820916;

    /******************UCrop框架***********************************/

    public static final int ucrop_crop = 2131821078;
    /**
     * The UCrop entries, from ucrop_crop above through ucrop_scale, rise by one per line from
     * 2131821078 to 2131821085.
     */
    public static final int ucrop_error_input_data_is_absent = 2131821079;
    public static final int ucrop_label_edit_photo = 2131821080;
    public static final int ucrop_label_original = 2131821081;
    public static final int ucrop_menu_crop = 2131821082;
    public static final int ucrop_mutate_exception_hint = 2131821083;
    public static final int ucrop_rotate = 2131821084;
    public static final int ucrop_scale = 2131821085;

    /******************HMS***********************************/

    public static final int hms_abort = 2131820701;
    /**
     * The twenty-four HMS entries, from hms_abort through hms_update_title, take 2131820701 to
     * 2131820724 in declared order.
     */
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

    /******************升级框架***********************************/

    public static final int upsdk_app_dl_installing = 2131821099;
    /**
     * The twenty-three upgrade entries take 2131821099 to 2131821121 in declared order, just above
     * the update_profile values.
     */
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
     * This block holds the lowest values in the class, 2131820544 to 2131820570, one per line in
     * declared order. The next larger value in the class is anonycall_busy_call at 2131820572.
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


    /******************Material Design***********************************/

    public static final int password_toggle_content_description = 2131820910;
    /**
     * Neighbouring lines in this section do not hold neighbouring numbers. For example,
     * appbar_scrolling_view_behavior is 2131820599 while mtrl_chip_close_icon_content_description
     * is 2131820852, and the path_password entries (2131820911 to 2131820914) follow
     * password_toggle_content_description at 2131820910.
     */
    public static final int path_password_eye = 2131820911;
    public static final int path_password_eye_mask_strike_through = 2131820912;
    public static final int path_password_eye_mask_visible = 2131820913;
    public static final int path_password_strike_through = 2131820914;
    public static final int character_counter_content_description = 2131820623;
    public static final int character_counter_pattern = 2131820625;
    /**
     * The three expandable entries take 2131820668 to 2131820670 in declared order.
     */
    public static final int expandable_collapse = 2131820668;
    public static final int expandable_expand = 2131820669;
    public static final int expandable_full = 2131820670;
    public static final int appbar_scrolling_view_behavior = 2131820599;
    public static final int bottom_sheet_behavior = 2131820612;
    public static final int fab_transformation_scrim_behavior = 2131820672;
    public static final int fab_transformation_sheet_behavior = 2131820673;
    public static final int hide_bottom_view_on_scroll_behavior = 2131820700;
    public static final int mtrl_chip_close_icon_content_description = 2131820852;


    public static final int network_disabled = 2131820903;
    /**
     * search, at 2131820949, sits directly below the search block declared further down. next
     * (2131820904) and no_more (2131820905) follow network_disabled (2131820903) in value, though
     * they are declared elsewhere.
     */
    public static final int search = 2131820949;
    public static final int done = 2131820655;
    public static final int durationformatlong = 2131820656;

    /**
     * The toast entries are spread through the class, yet all fall within 2131821064 to
     * 2131821077. toast_charge_empty_productId is the lowest of them, and toast_unknown_url takes
     * 2131821075.
     */
    public static final int toast_unknown_url = 2131821075;
    public static final int toast_charge_empty_productId = 2131821064;


    public static final int notify_counts = 2131820906;


    public static final int err_http_req = 2131820666;


    public static final int toast_location_failed = 2131821067;
    public static final int toast_new_finance_pay_successful = 2131821068;

    public static final int voice_captcha_had_been_sent = 2131821133;
    public static final int format_error_phone_number = 2131820677;

    public static final int input_text_length_over_limit = 2131820736;

    public static final int user_achievement = 2131821122;

    /**
     * Writing "final static" instead of "static final" changes nothing in Java, so this field is a
     * compile-time constant like the rest.
     */
    public final static int title_country_code = 2131821020;

    public static final int complete_profile_tips = 2131820635;
    public final static int title_userinfo_lable = 2131821058;
    /**
     * empty_action_relationship (2131820660) and empty_relationship (2131820665) are separate
     * constants, so each one refers only to its own resource.
     */
    public final static int empty_action_relationship = 2131820660;
    public static final int label_single_selection_tip = 2131820743;
    public static final int label_number_limit_tip = 2131820742;
    public static final int title_feedback_login = 2131821022;
    public static final int feedback_login_et_hint = 2131820675;
    public static final int feedback_login_forget = 2131820676;

    public static final int toast_qq_not_installed = 2131821070;
    public static final int toast_weibo_not_installed = 2131821077;
    public static final int toast_wechat_not_installed = 2131821076;
    public static final int gender_can_not_change_tip = 2131820679;

    public static final int user_login_find_password = 2131821132;

    public static final int set_pwd_format_tips = 2131820975;

    public static final int title_reset_pwd = 2131821051;
    public static final int toast_not_huawei_flavor = 2131821069;

    public static final int toast_limit_nick = 2131821066;


    public static final int title_network_help = 2131821040;
    public static final int title_activity_server_down = 2131821000;
    public static final int title_bind_phone = 2131821003;
    public static final int title_rebind_phone = 2131821044;
    public static final int title_rebind_phone_new = 2131821045;
    /**
     * audio_record_failed, the two audio_play entries below it and the three audio entries
     * declared further down together fill 2131820600 to 2131820605. audio_play_is_calling holds
     * the lowest of these values.
     */
    public static final int image_upload_failed = 2131820732;
    public static final int audio_record_failed = 2131820603;
    public static final int status_bar_notification_info_overflow = 2131820996;
    public static final int audio_play_is_live_owner = 2131820602;
    public static final int audio_play_is_live_guest_link = 2131820601;


    public static final int title_recharge = 2131821046;

    /**
     * Declared order differs from numeric order here: live_cp is 2131820767, live_fresh is
     * 2131820771, live_scp is 2131820798, live_svcp is 2131820801 and live_svicp is 2131820802.
     */
    public static final int live_fresh = 2131820771;
    public static final int live_cp = 2131820767;
    public static final int live_svcp = 2131820801;
    public static final int live_svicp = 2131820802;
    public static final int live_scp = 2131820798;

    /**
     * pay_failed, at 2131820915, lies between path_password_strike_through (2131820914) and
     * permission_alert_window_message (2131820916), far from where either is declared, so position
     * in this file does not predict a value.
     */
    public static final int pay_failed = 2131820915;


    public static final int image_crop_failed = 2131820731;
    public static final int title_album = 2131821001;

    public static final int title_spam = 2131821054;


    public static final int title_account_login = 2131820999;
    public static final int common_dialog_moments_diss_tips = 2131820633;


    /**
     * These entries, together with the two gt3_request entries declared below, fill 2131820686 to
     * 2131820698 in name order. gt3_geetest_analyzing is the lowest and gt3_request_net_erroe the
     * highest, while gt3_geetest_closed, though declared first, is 2131820689.
     */
    public static final int gt3_geetest_closed = 2131820689;
    public static final int gt3_geetest_try_again = 2131820696;
    public static final int gt3_geetest_analyzing = 2131820686;
    public static final int gt3_geetest_please_verify = 2131820693;
    public static final int gt3_geetest_http_error = 2131820690;
    public static final int gt3_geetest_http_timeout = 2131820691;
    public static final int gt3_geetest_success = 2131820694;
    public static final int gt3_geetest_pass = 2131820692;
    public static final int gt3_geetest_support = 2131820695;
    public static final int gt3_geetest_checking = 2131820687;
    public static final int gt3_geetest_click = 2131820688;

    public static final int mine_copy_account_tips = 2131820820;

    public static final int user_info_lable = 2131821124;

    public static final int serach_user_tips = 2131820974;

    public static final int toast_copy_live_url = 2131821065;

    public static final int gt3_request_data_error = 2131820697;

    public static final int gt3_request_net_erroe = 2131820698;

    /**
     * The busy entries for live (2131820756 to 2131820758) and settings (2131820976 to 2131820978)
     * sit in separate ranges from the call and anonycall entries, so each context has its own
     * constant.
     */
    public static final int live_busy_call = 2131820756;
    public static final int live_busy_guest = 2131820757;
    public static final int live_busy_owner = 2131820758;

    public static final int common_server_down = 2131820634;

    /**
     * offline_title is 2131820908 and offline_tis is 2131820907. The names differ by one letter,
     * so picking the wrong one still compiles but refers to the other resource.
     */
    public static final int offline_title = 2131820908;
    public static final int offline_tis = 2131820907;

    public static final int audio_play_is_calling = 2131820600;
    public static final int audio_record_is_calling = 2131820604;
    public static final int audio_record_is_live = 2131820605;

    public static final int settings_busy_call = 2131820976;
    public static final int settings_busy_guest = 2131820977;
    public static final int settings_busy_owner = 2131820978;

    /**
     * Values do not follow declared order here: call_busy_live is 2131820616, while
     * call_busy_lark, declared after it, is 2131820615, since "lark" sorts before "live". The
     * anonycall trio repeats this pattern with 2131820574 and 2131820573.
     */
    public static final int call_busy_call = 2131820614;
    public static final int call_busy_live = 2131820616;
    public static final int call_busy_lark = 2131820615;

    public static final int anonycall_busy_call = 2131820572;
    public static final int anonycall_busy_live = 2131820574;
    public static final int anonycall_busy_lark = 2131820573;

    public static final int me_current_avatar = 2131820816;

    /* user info */
    public static final int user_live_online = 2131821131;

    /**
     * Together with user_live_online, user_info_lable and user_info_achievement, the user info
     * entries fill 2131821123 to 2131821131. user_achievement, at 2131821122, is a different
     * constant from user_info_achievement.
     */
    public static final int user_info_name = 2131821128;

    public static final int user_info_location = 2131821125;

    public static final int user_info_music_see = 2131821126;

    public static final int user_info_music_see_hint = 2131821127;

    public static final int user_info_star = 2131821129;

    public static final int user_info_achievement = 2131821123;

    public static final int user_info_statistics = 2131821130;

    /* complete user info */
    public static final int title_complete_user_profile = 2131821019;

    public static final int title_userinfo_update_profile = 2131821062;

    /**
     * The eleven update_profile entries fill 2131821086 to 2131821096 in name order, from
     * update_profile_auditing at the bottom to update_profile_success at the top, regardless of
     * the order declared here.
     */
    public static final int update_profile_lable = 2131821089;

    public static final int update_profile_nickname = 2131821092;

    public static final int update_profile_signature = 2131821094;

    public static final int update_profile_location = 2131821090;

    public static final int update_profile_music_see = 2131821091;

    public static final int update_profile_star = 2131821095;

    public static final int update_profile_success = 2131821096;

    public static final int update_profile_failed = 2131821088;

    public static final int update_profile_auditing = 2131821086;

    public static final int update_profile_birthday_format_error = 2131821087;

    public static final int update_profile_photo_is_uploading = 2131821093;

    /**
     * title_reset_password (2131821050) and title_reset_pwd (2131821051) are distinct constants
     * with adjacent values, so swapping one for the other still compiles but refers to a different
     * resource.
     */
    public static final int title_reset_password = 2131821050;

    /*relation*/
    public static final int relationship_become_followee = 2131820947;
    /**
     * The two relationship entries take 2131820947 and 2131820948, just above register_done at
     * 2131820946.
     */
    public static final int relationship_become_friend = 2131820948;
    public static final int social_auth_failed = 2131820995;

    public static final int toast_send_focus = 2131821071;

    public static final int title_set_password = 2131821052;
    public static final int title_modify_password = 2131821029;
    public static final int title_register = 2131821049;
    public static final int register_done = 2131820946;

    //login
    public static final int title_login = 2131821026;
    public static final int title_phone_login = 2131821043;
    public static final int title_code_login = 2131821017;
    public static final int title_password_login = 2131821042;
    /**
     * Three similarly named constants carry different values: title_next is 2131821041, login_next
     * is 2131820812 and next is 2131820904. Likewise, login_user_agreement (2131820813) differs
     * from app_user_agreement (2131820597).
     */
    public static final int title_next = 2131821041;
    public static final int login_code_obtain = 2131820810;
    public static final int login_hint_nick = 2131820811;
    public static final int login_next = 2131820812;
    public static final int login_agree_agreement = 2131820809;
    public static final int login_user_agreement = 2131820813;
    public static final int login_user_agreement_tips = 2131820814;
    public static final int login_verfication_code_prompt = 2131820815;
    public static final int btn_code_verification = 2131820613;
    public static final int get_voice_verification_code = 2131820680;
    public static final int next = 2131820904;

    public static final int title_userinfo_update_name = 2131821061;
    public static final int title_userinfo_update_motto = 2131821060;

    public static final int empty_relationship = 2131820665;

    public static final int title_userinfo_relationship_list = 2131821059;

    // search
    public static final int search_result = 2131820971;
    /**
     * The entries from search_buddy through search_menu_title fill 2131820950 to 2131820961 in
     * name order. search_result, declared first, is 2131820971, and search_cluster, declared last,
     * is 2131820951.
     */
    public static final int search_buddy = 2131820950;
    public static final int search_find_more = 2131820957;
    public static final int search_hint_name = 2131820958;
    public static final int search_hint_name_id = 2131820959;
    public static final int search_lable_tip = 2131820960;
    public static final int search_menu_title = 2131820961;
    public static final int search_collapse = 2131820952;
    public static final int search_expand = 2131820954;
    public static final int search_favorite = 2131820956;
    public static final int search_fan = 2131820955;
    public static final int search_empty = 2131820953;
    public static final int search_cluster = 2131820951;

    /**
     * The recycler entries take 2131820930 to 2131820933 in order. recycler_no_more is a different
     * constant from no_more, which is 2131820905.
     */
    public static final int recycler_load_more = 2131820930;
    public static final int recycler_loading = 2131820931;
    public static final int recycler_no_more = 2131820932;
    public static final int recycler_no_network = 2131820933;
    public static final int no_more = 2131820905;

    /**
     * These three are declared in descending order: success is 2131821074, failed is 2131821073
     * and cancel is 2131821072.
     */
    public static final int toast_social_share_success = 2131821074;
    public static final int toast_social_share_failed = 2131821073;
    public static final int toast_social_share_cancel = 2131821072;

    public static final int edit = 2131820657;

    /**
     * title_switch_account_lark, at 2131821056, is one above title_switch_account.
     */
    public static final int title_switch_account = 2131821055;
    public static final int title_switch_account_lark = 2131821056;

    public static final int title_login_problem = 2131821027;

    public static final int title_code_verification = 2131821018;

    /**
     * The webview entries take 2131821135 to 2131821137, and the recording dialog entries continue
     * from 2131821138 to 2131821141, so widget_recording_dialog_short holds the highest value in
     * the class.
     */
    public static final int webview_cancel_ssl_cert_invalid = 2131821135;
    public static final int webview_confirm_ssl_cert_invalid = 2131821136;
    public static final int webview_error_ssl_cert_invalid = 2131821137;

    public static final int widget_recording_dialog_cancel = 2131821138;
    public static final int widget_recording_dialog_move_up = 2131821139;
    public static final int widget_recording_dialog_recording = 2131821140;
    public static final int widget_recording_dialog_short = 2131821141;

}
