/*
 * Holds the application's string IDs as int constants, grouped by feature under section comments,
 * so other code can refer to a string by name instead of by number. Some fields get their value
 * right where they are declared. The rest are blank finals that get their value once, in the
 * static block at the end of the class. That split decides whether a caller compiles the number
 * into its own code or reads it from this class at run time. No method reads or changes any field,
 * and there is no mutable state.
 */
package app.call.common;

/**
 * The class is final and has only static fields, so nothing can subclass it and no per-instance
 * data exists. The first run-time read of any blank-final field loads the class and runs its
 * static block.
 */
public final class StringResources {
    /**
     * All application string ID in resources.*
     */

    // System string.*
    public static final int app_name;
    /**
     * An initializer that is a constant expression makes this a compile-time constant. javac
     * copies 2131820591 into every class that uses it, so changing the value here means
     * recompiling all of those callers. Reading it also never triggers class initialization.
     */
    public static final int app_id_number_copy               = 2131820591;
    /**
     * This field is a blank final because it has no initializer. Java requires the static block to
     * assign it exactly once. It is not a constant variable, so it can't be a switch case label or
     * an annotation value, and callers read it at run time.
     */
    public static final int app_notification_groupId;
    public static final int abc_action_bar_home_description  = 2131820544;
    public static final int abc_action_bar_up_description    = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done             = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    /**
     * The initializer sits on the next line only for layout. The field is still a compile-time
     * constant like its neighbours.
     */
    public static final int abc_activitychooserview_choose_application
                                                             = 2131820549;
    public static final int abc_capital_off                  = 2131820550;
    public static final int abc_capital_on                   = 2131820551;
    public static final int abc_menu_alt_shortcut_label      = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label     = 2131820553;
    public static final int abc_menu_delete_shortcut_label   = 2131820554;
    public static final int abc_menu_enter_shortcut_label    = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label     = 2131820557;
    public static final int abc_menu_shift_shortcut_label    = 2131820558;
    public static final int abc_menu_space_shortcut_label    = 2131820559;
    public static final int abc_menu_sym_shortcut_label      = 2131820560;
    public static final int abc_prepend_shortcut_label       = 2131820561;
    public static final int abc_search_hint                  = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application
                                                             = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * The abc_ run is contiguous: its 27 fields take every value from 2131820544 to 2131820570.
     * search_menu_title and status_bar_notification_info_overflow belong to the same section but
     * sit far above that run.
     */
    public static final int search_menu_title                = 2131820961;
    public static final int status_bar_notification_info_overflow = 2131820996;


    // Widget string.*
    public static final int widget_recording_dialog_short;
    /**
     * Every field in the widget recording group is a blank final. The static block assigns them
     * the values 2131821138 to 2131821141, ordered by name, so _short, declared first, gets the
     * highest value.
     */
    public static final int widget_recording_dialog_cancel;
    public static final int widget_recording_dialog_move_up;
    public static final int widget_recording_dialog_recording;
    /**
     * Declaration order does not follow numeric order. image_upload_failed, 2131820732, is
     * declared before image_crop_failed, 2131820731. Across the file, values rise with the
     * alphabetical order of the names, not with their position.
     */
    public static final int image_upload_failed                  = 2131820732;
    public static final int image_crop_failed                    = 2131820731;
    public static final int offline_title                        = 2131820908;
    public static final int network_disabled                     = 2131820903;
    public static final int offline_tis                          = 2131820907;
    /**
     * In the expandable trio, expand is a constant (2131820669), while collapse (2131820668) and
     * full (2131820670) are assigned in the static block. Callers therefore inline the middle
     * value but look up the other two at run time.
     */
    public static final int expandable_collapse;
    public static final int expandable_expand                    = 2131820669;
    public static final int expandable_full;

    /**
     * The two relationship values, 2131820947 and 2131820948, are adjacent, matching their name
     * order.
     */
    public static final int relationship_become_followee         = 2131820947;
    public static final int relationship_become_friend           = 2131820948;

    /**
     * empty_relationship (2131820665) and empty_action_relationship (2131820660) are not adjacent.
     * "empty_action" sorts first, so it has the lower value.
     */
    public static final int empty_relationship                   = 2131820665;
    public static final int empty_action_relationship            = 2131820660;

    // Webview string.*
    public static final int webview_confirm_ssl_cert_invalid;
    /**
     * The three webview SSL fields are blank finals. The static block sets cancel to 2131821135,
     * confirm to 2131821136 and error to 2131821137, in name order rather than declaration order.
     */
    public static final int webview_error_ssl_cert_invalid;
    public static final int webview_cancel_ssl_cert_invalid;

    // Live string.*
    public static final int live_fresh;
    /**
     * The live_ fields are all assigned in the static block. Their values (cp 2131820767, fresh
     * 2131820771, scp 2131820798, svcp 2131820801, svicp 2131820802) are not contiguous.
     */
    public static final int live_cp;
    public static final int live_svcp;
    public static final int live_svicp;
    public static final int live_scp;

    public static final int durationformatlong;

    /**
     * common_server_down (2131820634) is a blank final. title_activity_server_down further down is
     * a constant, so the two are bound differently even though both concern the server-down case.
     */
    public static final int common_server_down;

    /**
     * All five behavior fields are compile-time constants, so their values are baked into callers
     * at build time.
     */
    public static final int appbar_scrolling_view_behavior         = 2131820599;
    public static final int bottom_sheet_behavior                  = 2131820612;
    public static final int fab_transformation_scrim_behavior      = 2131820672;
    public static final int fab_transformation_sheet_behavior      = 2131820673;
    public static final int hide_bottom_view_on_scroll_behavior    = 2131820700;

    /**
     * pay_failed (2131820915) and notify_counts (2131820906) are set in the static block, and
     * neither has an initializer here.
     */
    public static final int pay_failed;
    public static final int notify_counts;

    //huawei-ota
    public static final int hms_bindfaildlg_title         = 2131820704;
    /**
     * The hms group has 24 constants with the contiguous values 2131820701 to 2131820724. In name
     * order, hms_abort takes the first value and hms_update_title the last.
     */
    public static final int hms_bindfaildlg_message       = 2131820703;
    public static final int hms_gamebox_name              = 2131820716;
    public static final int hms_download_failure          = 2131820710;
    public static final int hms_download_no_space         = 2131820711;
    public static final int hms_download_retry            = 2131820712;
    public static final int hms_cancel                    = 2131820705;
    public static final int hms_install                   = 2131820717;
    public static final int hms_update                    = 2131820721;
    public static final int hms_update_title              = 2131820724;
    public static final int hms_checking                  = 2131820708;
    public static final int hms_update_message_new        = 2131820723;
    public static final int hms_downloading               = 2131820713;
    public static final int hms_check_no_update           = 2131820707;
    public static final int hms_check_failure             = 2131820706;
    public static final int hms_retry                     = 2131820720;
    public static final int hms_confirm                   = 2131820709;
    public static final int hms_update_message            = 2131820722;
    public static final int hms_downloading_loading       = 2131820714;
    public static final int hms_install_message           = 2131820718;
    public static final int hms_abort                     = 2131820701;
    public static final int hms_abort_message             = 2131820702;
    public static final int hms_downloading_new           = 2131820715;
    public static final int hms_push_channel              = 2131820719;
    /**
     * toast_unknown_url sits under the hms heading but does not follow the group's pattern. It is
     * a blank final, and its value, 2131821075, set in the static block, lies outside the hms
     * range.
     */
    public static final int toast_unknown_url;

    // gt3 string.*
    public static final int gt3_geetest_analyzing         = 2131820686;
    /**
     * The gt3 group has 13 constants taking every value from 2131820686 to 2131820698.
     */
    public static final int gt3_geetest_checking          = 2131820687;
    public static final int gt3_geetest_click             = 2131820688;
    public static final int gt3_geetest_closed            = 2131820689;
    public static final int gt3_geetest_http_error        = 2131820690;
    public static final int gt3_geetest_http_timeout      = 2131820691;
    public static final int gt3_geetest_pass              = 2131820692;
    public static final int gt3_geetest_please_verify     = 2131820693;
    public static final int gt3_geetest_success           = 2131820694;
    public static final int gt3_geetest_support           = 2131820695;
    public static final int gt3_geetest_try_again         = 2131820696;
    public static final int gt3_request_data_error        = 2131820697;
    public static final int gt3_request_net_erroe         = 2131820698;

    // character_counter_content_description
    public static final int character_counter_content_description         = 2131820623;
    /**
     * character_counter_content_description is 2131820623 and the pattern is 2131820625, so one
     * value between them is not used by any field here.
     */
    public static final int character_counter_pattern                     = 2131820625;
    /**
     * This constant, 2131821000, is exactly one below title_album, which the static block sets to
     * 2131821001.
     */
    public static final int title_activity_server_down                    = 2131821000;

    // mtrl_*
    public static final int mtrl_chip_close_icon_content_description      = 2131820852;
    /**
     * password_toggle_content_description (2131820910) is followed by the four path_ constants
     * 2131820911 to 2131820914, one per field in name order.
     */
    public static final int password_toggle_content_description          = 2131820910;
    public static final int path_password_eye                            = 2131820911;
    public static final int path_password_eye_mask_strike_through        = 2131820912;
    public static final int path_password_eye_mask_visible               = 2131820913;
    public static final int path_password_strike_through                 = 2131820914;

    // share
    public static final int toast_weibo_not_installed;
    /**
     * Every share toast is a blank final. The static block gives them values between 2131821065
     * and 2131821077.
     */
    public static final int toast_copy_live_url;
    public static final int toast_wechat_not_installed;
    public static final int toast_qq_not_installed;
    public static final int toast_social_share_cancel;
    public static final int toast_social_share_failed;
    public static final int toast_social_share_success;

    //recharge
    public static final int title_recharge;
    /**
     * Both recharge fields are blank finals: title_recharge is 2131821046 and
     * toast_charge_empty_productId is 2131821064.
     */
    public static final int toast_charge_empty_productId;

    // ucrop
    public static final int ucrop_crop                                      = 2131821078;
    /**
     * The ucrop group has 8 constants from 2131821078 to 2131821085, with no gaps.
     */
    public static final int ucrop_error_input_data_is_absent                = 2131821079;
    public static final int ucrop_label_edit_photo                          = 2131821080;
    public static final int ucrop_label_original                            = 2131821081;
    public static final int ucrop_menu_crop                                 = 2131821082;
    public static final int ucrop_mutate_exception_hint                     = 2131821083;
    public static final int ucrop_rotate                                    = 2131821084;
    public static final int ucrop_scale                                     = 2131821085;

    // spam
    public static final int title_spam;

    // network help
    public static final int title_network_help;

    // common_dialog_moments_diss_tips
    public static final int common_dialog_moments_diss_tips                 = 2131820633;

    // audio-chat
    public static final int audio_play_is_calling;
    /**
     * In the static block, audio_record_failed (2131820603) is assigned before
     * audio_record_is_calling (2131820604). It follows name order, although it is declared last
     * here.
     */
    public static final int audio_play_is_live_guest_link;
    public static final int audio_play_is_live_owner;
    public static final int audio_record_is_calling;
    public static final int audio_record_is_live;
    public static final int audio_record_failed;

    // album
    public static final int title_album;

    // permission hint
    public static final int permission_alert_window_message;
    /**
     * The twelve permission fields receive 2131820916 to 2131820927 in the static block. Each
     * _message value is one below its matching _title value.
     */
    public static final int permission_alert_window_title;
    public static final int permission_camera_message;
    public static final int permission_camera_title;
    public static final int permission_dialog_cancel;
    public static final int permission_dialog_confirm;
    public static final int permission_location_message;
    public static final int permission_location_title;
    public static final int permission_notification_message;
    public static final int permission_notification_title;
    public static final int permission_record_message;
    public static final int permission_record_title;

    // upgrade
    public static final int upsdk_app_dl_installing                   = 2131821099;
    /**
     * The upsdk group has 23 constants covering 2131821099 to 2131821121 without gaps.
     */
    public static final int upsdk_app_download_info_new               = 2131821100;
    public static final int upsdk_app_size                            = 2131821101;
    public static final int upsdk_app_version                         = 2131821102;
    public static final int upsdk_cancel                              = 2131821103;
    public static final int upsdk_checking_update_prompt              = 2131821104;
    public static final int upsdk_choice_update                       = 2131821105;
    public static final int upsdk_connect_server_fail_prompt_toast    = 2131821106;
    public static final int upsdk_detail                              = 2131821107;
    public static final int upsdk_getting_message_fail_prompt_toast   = 2131821108;
    public static final int upsdk_install                             = 2131821109;
    public static final int upsdk_no_available_network_prompt_toast   = 2131821110;
    public static final int upsdk_ota_app_name                        = 2131821111;
    public static final int upsdk_ota_cancel                          = 2131821112;
    public static final int upsdk_ota_force_cancel_new                = 2131821113;
    public static final int upsdk_ota_notify_updatebtn                = 2131821114;
    public static final int upsdk_ota_title                           = 2131821115;
    public static final int upsdk_storage_utils                       = 2131821116;
    public static final int upsdk_third_app_dl_cancel_download_prompt_ex   = 2131821117;
    public static final int upsdk_third_app_dl_install_failed         = 2131821118;
    public static final int upsdk_third_app_dl_sure_cancel_download   = 2131821119;
    public static final int upsdk_update_check_no_new_version         = 2131821120;
    public static final int upsdk_updating                            = 2131821121;

    // anonymous call
    public static final int anonycall_busy_call;
    /**
     * anonycall_busy_* and call_busy_* are blank finals. The live_busy_* and settings_busy_*
     * groups just below are constants, so callers bind these similar-looking groups differently.
     */
    public static final int anonycall_busy_lark;
    public static final int anonycall_busy_live;

    // live busy
    public static final int live_busy_call        = 2131820756;
    /**
     * The live_busy values, 2131820756 to 2131820758, are consecutive, as are the settings_busy
     * values, 2131820976 to 2131820978.
     */
    public static final int live_busy_guest       = 2131820757;
    public static final int live_busy_owner       = 2131820758;

    // call busy
    public static final int call_busy_call;
    public static final int call_busy_lark;
    public static final int call_busy_live;

    // settings busy
    public static final int settings_busy_call        = 2131820976;
    public static final int settings_busy_guest       = 2131820977;
    public static final int settings_busy_owner       = 2131820978;

    // new finance

    public static final int toast_new_finance_pay_successful;

    /**
     * no_more (2131820905) is separate from recycler_no_more (2131820932), so the two names give
     * two different IDs.
     */
    public static final int no_more;
    public static final int recycler_load_more;
    public static final int recycler_loading;
    public static final int recycler_no_more;
    public static final int recycler_no_network;

    // These IDs are assigned at class initialization rather than inlined as constants.
    static {
        // The static block runs once, when the class is initialized, before any blank final can be
        // read. Leaving out an assignment, or assigning a field twice, is a compile error. Its
        // assignments are listed alphabetically by field name, and the values rise with them.
        anonycall_busy_call = 2131820572;
        anonycall_busy_lark = 2131820573;
        anonycall_busy_live = 2131820574;
        // app_name (2131820594) sits between anonycall_busy_live (2131820574) and
        // audio_play_is_calling (2131820600), again in name order.
        app_name = 2131820594;
        app_notification_groupId = 2131820596;
        audio_play_is_calling = 2131820600;
        audio_play_is_live_guest_link = 2131820601;
        audio_play_is_live_owner = 2131820602;
        audio_record_failed = 2131820603;
        audio_record_is_calling = 2131820604;
        audio_record_is_live = 2131820605;
        call_busy_call = 2131820614;
        call_busy_lark = 2131820615;
        call_busy_live = 2131820616;
        common_server_down = 2131820634;
        durationformatlong = 2131820656;
        expandable_collapse = 2131820668;
        expandable_full = 2131820670;
        live_cp = 2131820767;
        live_fresh = 2131820771;
        live_scp = 2131820798;
        live_svcp = 2131820801;
        live_svicp = 2131820802;
        no_more = 2131820905;
        notify_counts = 2131820906;
        pay_failed = 2131820915;
        permission_alert_window_message = 2131820916;
        permission_alert_window_title = 2131820917;
        permission_camera_message = 2131820918;
        permission_camera_title = 2131820919;
        permission_dialog_cancel = 2131820920;
        permission_dialog_confirm = 2131820921;
        permission_location_message = 2131820922;
        permission_location_title = 2131820923;
        permission_notification_message = 2131820924;
        permission_notification_title = 2131820925;
        permission_record_message = 2131820926;
        permission_record_title = 2131820927;
        recycler_load_more = 2131820930;
        recycler_loading = 2131820931;
        recycler_no_more = 2131820932;
        recycler_no_network = 2131820933;
        title_album = 2131821001;
        title_network_help = 2131821040;
        title_recharge = 2131821046;
        title_spam = 2131821054;
        toast_charge_empty_productId = 2131821064;
        toast_copy_live_url = 2131821065;
        toast_new_finance_pay_successful = 2131821068;
        toast_qq_not_installed = 2131821070;
        toast_social_share_cancel = 2131821072;
        toast_social_share_failed = 2131821073;
        toast_social_share_success = 2131821074;
        toast_unknown_url = 2131821075;
        toast_wechat_not_installed = 2131821076;
        toast_weibo_not_installed = 2131821077;
        webview_cancel_ssl_cert_invalid = 2131821135;
        webview_confirm_ssl_cert_invalid = 2131821136;
        webview_error_ssl_cert_invalid = 2131821137;
        widget_recording_dialog_cancel = 2131821138;
        widget_recording_dialog_move_up = 2131821139;
        widget_recording_dialog_recording = 2131821140;
        // No assignment here reads another field, so reordering these lines doesn't change any
        // value. Moving a field between this block and an inline initializer changes only whether
        // callers inline it.
        widget_recording_dialog_short = 2131821141;
    }
}
