/*
 * Live event that carries a quit message and a dialog flag.
 */
package me.zennerel.model.event.live;

public class LiveQuitEvent implements ILiveEvent {
    public String msg;
    public boolean isShowDialog; // 是否显示弹窗
}
