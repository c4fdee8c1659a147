/*
 * Collects the generated layout resource ids the moments screens and list adapters inflate under
 * one class in the moments package. Each field has the same value as the R.layout field of the
 * same name, so renaming or removing a layout file breaks compilation here. It has no behaviour of
 * its own.
 */
package app.moments;

import me.obvenia.obvenia.R;

/** Layouts the moments screens inflate. */
public final class LayoutRes {
    public static final int layout_audio_record = R.layout.layout_audio_record;
    public static final int moments_activity_topic_filter = R.layout.moments_activity_topic_filter;
    public static final int moments_fragment_index = R.layout.moments_fragment_index;
    public static final int moments_item_delivery_detail = R.layout.moments_item_delivery_detail;
    public static final int moments_item_delivery_load_more = R.layout.moments_item_delivery_load_more;
    public static final int moments_item_detail = R.layout.moments_item_detail;
    public static final int moments_item_detail_comment = R.layout.moments_item_detail_comment;
    public static final int moments_item_detail_comment_header = R.layout.moments_item_detail_comment_header;
    public static final int moments_item_post_add_photo = R.layout.moments_item_post_add_photo;
    public static final int moments_item_post_photo = R.layout.moments_item_post_photo;
    public static final int moments_item_topic = R.layout.moments_item_topic;
    public static final int moments_layout_load_more = R.layout.moments_layout_load_more;

    /**
     * Private and empty, so the class exists only as a holder of constants and cannot be
     * instantiated.
     */
    private LayoutRes() {
    }
}
