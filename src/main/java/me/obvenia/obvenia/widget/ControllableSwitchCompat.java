/*
 * A SwitchCompat that can be locked: while isControlled is true, a press shows toastContent as a
 * toast instead of reaching the switch.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.SwitchCompat;

import app.ui.recording.ToastUtils;

public class ControllableSwitchCompat extends SwitchCompat {

    private boolean isControlled;
    private String toastContent;

    public ControllableSwitchCompat(Context context) {
        super(context);
    }

    public ControllableSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControllableSwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean flag;
        // Only ACTION_DOWN is intercepted and reported as handled without reaching SwitchCompat.
        // Other actions, and all actions when not controlled, take the normal dispatch path.
        if (isControlled() && ev.getAction() == MotionEvent.ACTION_DOWN) {
            ToastUtils.INSTANCE.show(getContext(), getToastContent(), 0);
            flag = true;
        } else {
            flag = super.dispatchTouchEvent(ev);
        }
        return flag;
    }

    public boolean isControlled() {
        return isControlled;
    }

    /**
     * Set toastContent as well before turning control on, since the toast shows whatever
     * toastContent holds.
     */
    public void setIsControlled(boolean isControlled) {
        this.isControlled = isControlled;
    }

    public String getToastContent() {
        return toastContent;
    }


    public void setToastContent(String content) {
        this.toastContent = content;
    }
}
