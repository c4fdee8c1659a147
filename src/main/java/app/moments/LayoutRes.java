package app.moments;

import me.obvenia.obvenia.R;

/** Layouts the moments screens inflate. */
public final class LayoutRes {
    public static final int moments_activity_topic_filter = R.layout.moments_activity_topic_filter;
    public static final int moments_fragment_index = R.layout.moments_fragment_index;

    private LayoutRes() {
    }
}
