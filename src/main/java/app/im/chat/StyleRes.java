/*
 * Mirrors style resource ids from the app's R class, for places that expect a theme or animation
 * style id.
 */
package app.im.chat;

/** The style resources the IM screens name through this class. */
public final class StyleRes {
    public static final int AnimDialogLoading = me.obvenia.obvenia.R.style.AnimDialogLoading;
    public static final int AppTheme_BottomDialog_Dim = me.obvenia.obvenia.R.style.AppTheme_BottomDialog_Dim;

    private StyleRes() {
    }
}
