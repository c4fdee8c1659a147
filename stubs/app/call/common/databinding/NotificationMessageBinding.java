/*
 * Stands for the binding class the data-binding compiler generates from layout
 * notification_message.xml (the compiler is not served): the layout's views with ids.
 */
package app.call.common.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import me.obvenia.obvenia.R;

public class NotificationMessageBinding extends ViewDataBinding {

    public final ImageView ivHint;
    public final TextView tvUserName;
    public final TextView tvHint;
    public final ImageView ivCancel;

    private NotificationMessageBinding(View root) {
        super(null, root, 0);
        ivHint = root.findViewById(R.id.iv_hint);
        tvUserName = root.findViewById(R.id.tv_user_name);
        tvHint = root.findViewById(R.id.tv_hint);
        ivCancel = root.findViewById(R.id.iv_cancel);
    }

    /**
     * Binds any view without checking its layout tag, unlike the generated bind, which throws for
     * a wrong tag; an id missing from root leaves its field null.
     */
    public static NotificationMessageBinding bind(View root) {
        return new NotificationMessageBinding(root);
    }
}
