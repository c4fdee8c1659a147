/*
 * Mirrors R.drawable ids as static int fields named exactly like the resources, so each field here
 * and its R counterpart hold the same id. The values are ids, to be loaded through a Context or
 * Resources when drawn. The entries are mostly in alphabetical order and include gift-combo
 * backgrounds, recording dialog images, notification hint icons and a gift placeholder.
 */
package app.call.common;

import me.obvenia.obvenia.R;

/**
 * Drawable ids, read by name (R.drawable) where the code uses a holder class instead of R.
 */
public final class DrawableRes {

    public static final int alianqiu = R.drawable.alianqiu;
    public static final int aodaliya = R.drawable.aodaliya;
    public static final int aomen = R.drawable.aomen;
    public static final int deguo = R.drawable.deguo;
    public static final int eluosi = R.drawable.eluosi;
    public static final int faguo = R.drawable.faguo;
    public static final int gift_place_holder = R.drawable.gift_place_holder;
    public static final int hanguo = R.drawable.hanguo;
    public static final int helan = R.drawable.helan;
    public static final int jianada = R.drawable.jianada;
    public static final int malaixiya = R.drawable.malaixiya;
    public static final int meiguo = R.drawable.meiguo;
    /**
     * Two notification hint drawables with the suffixes call and msg; the notification_message
     * layout with the same prefix is in LayoutRes.
     */
    public static final int notification_message_hint_call = R.drawable.notification_message_hint_call;
    public static final int notification_message_hint_msg = R.drawable.notification_message_hint_msg;
    public static final int putaoya = R.drawable.putaoya;
    public static final int riben = R.drawable.riben;
    public static final int ruidian = R.drawable.ruidian;
    public static final int ruishi = R.drawable.ruishi;
    public static final int taiguo = R.drawable.taiguo;
    public static final int taiwan = R.drawable.taiwan;
    public static final int tuerqi = R.drawable.tuerqi;
    public static final int weineiruila = R.drawable.weineiruila;
    /**
     * Gift-combo background variants, named alongside widget_gift_combo in LayoutRes and the
     * gift_combo colours in ColorRes.
     */
    public static final int widget_gift_combo_default = R.drawable.widget_gift_combo_default;
    public static final int widget_gift_combo_green_yellow = R.drawable.widget_gift_combo_green_yellow;
    public static final int widget_gift_combo_lark = R.drawable.widget_gift_combo_lark;
    public static final int widget_gift_combo_red_orange = R.drawable.widget_gift_combo_red_orange;
    /**
     * Recording dialog drawables, an animation plus cancel and short variants, named alongside
     * widget_recording_audio in LayoutRes and the recording_dialog colours in ColorRes.
     */
    public static final int widget_recording_dialog_animation = R.drawable.widget_recording_dialog_animation;
    public static final int widget_recording_dialog_cancel = R.drawable.widget_recording_dialog_cancel;
    public static final int widget_recording_dialog_short = R.drawable.widget_recording_dialog_short;
    public static final int xianggang = R.drawable.xianggang;
    public static final int xibanya = R.drawable.xibanya;
    public static final int xinjiapo = R.drawable.xinjiapo;
    public static final int xinxilan = R.drawable.xinxilan;
    public static final int yidali = R.drawable.yidali;
    public static final int yingguo = R.drawable.yingguo;
    public static final int yuenan = R.drawable.yuenan;
    public static final int zhongguo = R.drawable.zhongguo;

    /**
     * Constants only; no instance can be created.
     */
    private DrawableRes() {
    }
}
