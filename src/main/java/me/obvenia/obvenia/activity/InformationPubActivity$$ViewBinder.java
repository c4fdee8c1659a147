/*
 * Copies twelve views from the publish screen's layout into InformationPubActivity's fields and
 * later clears them. bind resolves each view id in turn, and unbind nulls the same twelve fields.
 */
package me.obvenia.obvenia.activity;

import android.view.View;

import butterknife.ButterKnife;

import me.obvenia.obvenia.R;

/**
 * T is fixed to InformationPubActivity or a subclass, so bind and unbind can write its
 * package-private view fields directly.
 */
public class InformationPubActivity$$ViewBinder<T extends me.obvenia.obvenia.activity.InformationPubActivity> implements ButterKnife.ViewBinder<T> {
    /**
     * source is the object whose view tree is searched. findRequiredView throws if an id has no
     * view, and its message uses the quoted description. castView then converts the view to the
     * field's declared type (EditText, ImageView, RecyclerView, the panel widgets and so on).
     */
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.et_topic, "field 'et_topic'");
        target.et_topic = finder.castView(view, R.id.et_topic, "field 'et_topic'");
        view = finder.findRequiredView(source, R.id.iv_select_topic, "field 'iv_select_topic'");
        target.iv_select_topic = finder.castView(view, R.id.iv_select_topic, "field 'iv_select_topic'");
        view = finder.findRequiredView(source, R.id.tv_words, "field 'tv_words'");
        target.tv_words = finder.castView(view, R.id.tv_words, "field 'tv_words'");
        view = finder.findRequiredView(source, R.id.v_input_txt_start, "field 'v_input_txt_start'");
        target.v_input_txt_start = finder.castView(view, R.id.v_input_txt_start, "field 'v_input_txt_start'");
        view = finder.findRequiredView(source, R.id.v_expression_start, "field 'v_expression_start'");
        target.v_expression_start = finder.castView(view, R.id.v_expression_start, "field 'v_expression_start'");
        view = finder.findRequiredView(source, R.id.v_image_quick_switch_start, "field 'v_image_quick_switch_start'");
        target.v_image_quick_switch_start = finder.castView(view, R.id.v_image_quick_switch_start, "field 'v_image_quick_switch_start'");
        view = finder.findRequiredView(source, R.id.v_show_lociation, "field 'v_show_lociation'");
        target.v_show_lociation = finder.castView(view, R.id.v_show_lociation, "field 'v_show_lociation'");
        view = finder.findRequiredView(source, R.id.btn_submit, "field 'btn_submit'");
        target.btn_submit = finder.castView(view, R.id.btn_submit, "field 'btn_submit'");
        view = finder.findRequiredView(source, R.id.recycler_selected_list, "field 'recycler_selected_list'");
        target.recycler_selected_list = finder.castView(view, R.id.recycler_selected_list, "field 'recycler_selected_list'");
        view = finder.findRequiredView(source, R.id.v_bottom_panel, "field 'v_bottom_panel'");
        target.v_bottom_panel = finder.castView(view, R.id.v_bottom_panel, "field 'v_bottom_panel'");
        view = finder.findRequiredView(source, R.id.v_express_panel, "field 'v_express_panel'");
        target.v_express_panel = finder.castView(view, R.id.v_express_panel, "field 'v_express_panel'");
        view = finder.findRequiredView(source, R.id.v_image_quick_switch_panel, "field 'v_image_quick_switch_panel'");
        target.v_image_quick_switch_panel = finder.castView(view, R.id.v_image_quick_switch_panel, "field 'v_image_quick_switch_panel'");
    }

    /**
     * Sets every field that bind filled back to null, so the activity stops holding its views. Any
     * field added to bind needs a matching line here.
     */
    @Override public void unbind(T target) {
        target.et_topic = null;
        target.iv_select_topic = null;
        target.tv_words = null;
        target.v_input_txt_start = null;
        target.v_expression_start = null;
        target.v_image_quick_switch_start = null;
        target.v_show_lociation = null;
        target.btn_submit = null;
        target.recycler_selected_list = null;
        target.v_bottom_panel = null;
        target.v_express_panel = null;
        target.v_image_quick_switch_panel = null;
    }
}
