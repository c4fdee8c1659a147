package app.resources;

import me.obvenia.obvenia.R;

/**
 * View ids, read by name (R.id) where the code uses a holder class instead of R.
 */
public final class IdRes {

    public static final int album_full_screen_img = R.id.album_full_screen_img;
    public static final int et_report_user = R.id.et_report_user;
    public static final int fl_content = R.id.fl_content;
    public static final int fl_de_friend = R.id.fl_de_friend;
    public static final int iv_network_error = R.id.iv_network_error;
    public static final int iv_report_user_ad = R.id.iv_report_user_ad;
    public static final int iv_report_user_add_photo = R.id.iv_report_user_add_photo;
    public static final int iv_report_user_delete = R.id.iv_report_user_delete;
    public static final int iv_report_user_drive = R.id.iv_report_user_drive;
    public static final int iv_report_user_other = R.id.iv_report_user_other;
    public static final int iv_report_user_photo = R.id.iv_report_user_photo;
    public static final int iv_report_user_theme = R.id.iv_report_user_theme;
    public static final int menu_finance_detail = R.id.menu_finance_detail;
    public static final int recycler_product = R.id.recycler_product;
    public static final int switch_block = R.id.switch_block;
    public static final int tv_balance = R.id.tv_balance;
    public static final int tv_charge_help = R.id.tv_charge_help;
    public static final int tv_commit = R.id.tv_commit;
    public static final int tv_report_reason_ad = R.id.tv_report_reason_ad;
    public static final int tv_report_reason_car = R.id.tv_report_reason_car;
    public static final int tv_report_reason_other = R.id.tv_report_reason_other;
    public static final int tv_report_reason_talk = R.id.tv_report_reason_talk;

    private IdRes() {
    }
    public static final int progress_loading = R.id.progress_loading;
    public static final int tv_describe = R.id.tv_describe;
}
