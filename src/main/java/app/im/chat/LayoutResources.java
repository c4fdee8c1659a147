/*
 * Declares fixed hexadecimal int identifiers in rising order: they run consecutively from
 * 0x7f0d0000 to 0x7f0d0004, then jump by five for the last entry.
 */
package app.im.chat;

public final class LayoutResources {
    public static final int complete = 0x7f0d0000;
    public static final int feedback = 0x7f0d0001;
    public static final int finance_detail = 0x7f0d0002;
    public static final int im_chatroom_edit = 0x7f0d0003;
    public static final int im_complete = 0x7f0d0004;
    public static final int ucrop_menu_activity = 0x7f0d0009;
}
