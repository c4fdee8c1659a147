/*
 * Holds one style resource id copied from R.style, in a class that cannot be instantiated.
 */
package app.resources;

import me.obvenia.obvenia.R;

/**
 * Styles, read by name (R.style) where the code uses a holder class instead of R.
 */
public final class StyleIds {

    public static final int AnimDialogLoading = R.style.AnimDialogLoading;

    private StyleIds() {
    }
}
