/*
 * Stand-in for androidx.databinding.ViewDataBinding (the data-binding runtime, not served on Maven
 * Central): the base of the generated binding classes, holding the root view of the bound layout.
 * The app binds no variables, so there is nothing to observe or re-bind.
 */
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {

    private final View mRoot;

    /**
     * The component and field count are ignored here; the library's ViewDataBinding keeps both.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }
}
