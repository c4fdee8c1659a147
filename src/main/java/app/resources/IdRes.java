/*
 * Collects view ids copied from R.id so that code can refer to them through this class. Each field
 * has the same name as the id it copies, and the private constructor keeps the class from being
 * instantiated. The values are read once, when the class is first initialised, and stay fixed for
 * the process. Fields sit under short headings, and two follow the constructor.
 */
package app.resources;

import me.obvenia.obvenia.R;

/**
 * View ids, read by name (R.id) where the code uses a holder class instead of R.
 */
public final class IdRes {

    /**
     * An id is shared by every layout that declares that name. A lookup with it must therefore be
     * made on the view or activity holding the intended layout, and findViewById returns the first
     * match in that hierarchy.
     */
    public static final int album_full_screen_img = R.id.album_full_screen_img;
    public static final int civ_login_avatar = R.id.civ_login_avatar;
    public static final int container_et = R.id.container_et;
    public static final int det_phone_number = R.id.det_phone_number;
    public static final int et = R.id.et;
    public static final int et_content = R.id.et_content;
    /**
     * Three separate ids; each names its own view, so code that handles all three needs all three
     * constants.
     */
    public static final int circleView1 = R.id.circleView1;
    public static final int circleView2 = R.id.circleView2;
    public static final int circleView3 = R.id.circleView3;
    public static final int circleimageView = R.id.circleimageView;
    public static final int et_report_user = R.id.et_report_user;
    public static final int fl_content = R.id.fl_content;
    public static final int fl_de_friend = R.id.fl_de_friend;
    public static final int gift_number_progress = R.id.gift_number_progress;
    public static final int iv_drawer_avatar = R.id.iv_drawer_avatar;
    public static final int iv_gift_avatar = R.id.iv_gift_avatar;
    public static final int iv_gift_self_border = R.id.iv_gift_self_border;
    public static final int iv_login_delete_account = R.id.iv_login_delete_account;
    public static final int iv_network_error = R.id.iv_network_error;
    public static final int iv_portrait = R.id.iv_portrait;
    public static final int iv_report_user_ad = R.id.iv_report_user_ad;
    public static final int iv_report_user_add_photo = R.id.iv_report_user_add_photo;
    public static final int iv_report_user_delete = R.id.iv_report_user_delete;
    public static final int iv_report_user_drive = R.id.iv_report_user_drive;
    public static final int iv_report_user_other = R.id.iv_report_user_other;
    public static final int iv_report_user_photo = R.id.iv_report_user_photo;
    public static final int iv_report_user_theme = R.id.iv_report_user_theme;
    public static final int iv_show_account = R.id.iv_show_account;
    public static final int iv_switch_account_login = R.id.iv_switch_account_login;
    public static final int iv_user_agreement = R.id.iv_user_agreement;
    public static final int ll_gift_panel = R.id.ll_gift_panel;
    /**
     * Resource ids can change from one build to the next, so none of these values should be saved
     * to disk or sent elsewhere and read back later.
     */
    public static final int menu_finance_detail = R.id.menu_finance_detail;
    public static final int menu_password = R.id.menu_password;
    public static final int rc_login_account = R.id.rc_login_account;
    public static final int recycler_product = R.id.recycler_product;
    public static final int recycler_service_contact = R.id.recycler_service_contact;
    public static final int switch_block = R.id.switch_block;
    public static final int tv_balance = R.id.tv_balance;
    public static final int tv_bind_phone_tips = R.id.tv_bind_phone_tips;
    public static final int tv_cancel = R.id.tv_cancel;
    public static final int tv_charge_help = R.id.tv_charge_help;
    public static final int tv_combo = R.id.tv_combo;
    public static final int tv_commit = R.id.tv_commit;
    public static final int tv_country = R.id.tv_country;
    public static final int tv_country_code = R.id.tv_country_code;
    public static final int tv_gift_name = R.id.tv_gift_name;
    public static final int tv_login_name = R.id.tv_login_name;
    public static final int tv_login_uid = R.id.tv_login_uid;
    public static final int tv_next = R.id.tv_next;
    public static final int tv_pcode = R.id.tv_pcode;
    public static final int tv_report_reason_ad = R.id.tv_report_reason_ad;
    public static final int tv_report_reason_car = R.id.tv_report_reason_car;
    public static final int tv_report_reason_other = R.id.tv_report_reason_other;
    public static final int tv_report_reason_talk = R.id.tv_report_reason_talk;
    public static final int tv_switch_account_name = R.id.tv_switch_account_name;
    public static final int tv_switch_account_number = R.id.tv_switch_account_number;
    public static final int tv_title = R.id.tv_title;
    public static final int tv_user_agreement_url = R.id.tv_user_agreement_url;
    public static final int tv_user_tuser_name = R.id.tv_user_tuser_name;
    public static final int v_space = R.id.v_space;

    /**
     * If one of these ids is removed from every layout, R.id loses the name and this file then
     * fails to compile.
     */
    public static final int fl_record_audio = R.id.fl_record_audio;
    public static final int iv_record_audio = R.id.iv_record_audio;
    public static final int tv_count_time = R.id.tv_count_time;
    public static final int tv_record_audio = R.id.tv_record_audio;
    public static final int v_click = R.id.v_click;

    // Achievements
    public static final int iv_logo = R.id.iv_logo;
    public static final int name = R.id.name;
    // IM, search and buddy lists
    public static final int et_keyword = R.id.et_keyword;
    public static final int fl_empty = R.id.fl_empty;
    public static final int iv_avatar_user = R.id.iv_avatar_user;
    public static final int iv_buddy_avatar = R.id.iv_buddy_avatar;
    public static final int iv_buddy_call = R.id.iv_buddy_call;
    public static final int iv_buddy_gender = R.id.iv_buddy_gender;
    public static final int iv_buddy_jack = R.id.iv_buddy_jack;
    public static final int iv_buddy_price = R.id.iv_buddy_price;
    public static final int iv_chat_room_avatar = R.id.iv_chat_room_avatar;
    public static final int iv_cluster_avatar = R.id.iv_cluster_avatar;
    /**
     * iv_, ll_ and tv_search_bridge_footer are three ids that differ only in prefix; each must be
     * looked up with its own constant.
     */
    public static final int iv_search_bridge_footer = R.id.iv_search_bridge_footer;
    public static final int ll_search_bridge_footer = R.id.ll_search_bridge_footer;
    public static final int rcv_search_labels = R.id.rcv_search_labels;
    public static final int tv_buddy_constellation = R.id.tv_buddy_constellation;
    public static final int tv_buddy_motto = R.id.tv_buddy_motto;
    /**
     * tv_buddy_nick_name and tv_buddy_nickname are two distinct ids; swapping one for the other
     * makes a lookup return a different view or null.
     */
    public static final int tv_buddy_nick_name = R.id.tv_buddy_nick_name;
    public static final int tv_buddy_nickname = R.id.tv_buddy_nickname;
    public static final int tv_buddy_note = R.id.tv_buddy_note;
    public static final int tv_buddy_sign_time = R.id.tv_buddy_sign_time;
    public static final int tv_chat_room_name = R.id.tv_chat_room_name;
    public static final int tv_cluster_nickname = R.id.tv_cluster_nickname;
    public static final int tv_copy_account = R.id.tv_copy_account;
    public static final int tv_label = R.id.tv_label;
    public static final int tv_search_bridge_footer = R.id.tv_search_bridge_footer;

    /**
     * The private constructor blocks instances; the class holds only static fields.
     */
    private IdRes() {
    }
    /**
     * Declared after the constructor but static like every other field, so the placement changes
     * nothing.
     */
    public static final int progress_loading = R.id.progress_loading;
    public static final int tv_describe = R.id.tv_describe;
}
