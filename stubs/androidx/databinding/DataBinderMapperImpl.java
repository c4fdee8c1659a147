/*
 * Stands for the mapper the data-binding compiler generates for the app (the compiler is not
 * served): the layouts that have binding classes, and their binding classes.
 */
package androidx.databinding;

import android.view.View;

import me.obvenia.obvenia.R;

class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.notification_message) {
            return app.call.common.databinding.NotificationMessageBinding.bind(view);
        }
        if (layoutId == R.layout.loading_layout) {
            return app.call.core.databinding.LoadingLayoutBinding.bind(view);
        }
        return null;
    }
}
