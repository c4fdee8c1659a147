/*
 * Stands for the binding class the data-binding compiler generates from layout loading_layout.xml
 * (the compiler is not served): the layout's views with ids.
 */
package app.call.core.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import me.obvenia.obvenia.R;

public class LoadingLayoutBinding extends ViewDataBinding {

    public final TextView tvLoading;

    private LoadingLayoutBinding(View root) {
        super(null, root, 0);
        tvLoading = root.findViewById(R.id.tv_loading);
    }

    /**
     * Unlike the generated bind, no layout tag is checked; a missing tv_loading id gives a null
     * field.
     */
    public static LoadingLayoutBinding bind(View root) {
        return new LoadingLayoutBinding(root);
    }
}
