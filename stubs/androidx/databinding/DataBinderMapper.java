/*
 * Stand-in for androidx.databinding.DataBinderMapper (the data-binding runtime, not served): maps a
 * layout id to the binding class generated for it.
 */
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {

    /** The binding of [view], inflated from layout [layoutId]; null when the layout has none. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);
}
