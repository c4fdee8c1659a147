/*
 * Holds int layout constants whose values rise with name order. Because they are compile-time
 * constants, they are inlined into the classes that read them and can serve as switch case labels.
 */
package app.resources;

public final class LayoutResources {

    public static final int complete = 2131558400;

    //others
    public static final int finance_detail = 2131558402;
    public static final int feedback = 2131558401;
    public static final int ucrop_menu_activity = 2131558409;
    /**
     * user_code_login is 2131558411, between user_cancel and user_complete, so the group comments
     * do not follow the numbering.
     */
    public static final int user_code_login = 2131558411;

    //user
    public static final int user_cancel = 2131558410;
    public static final int user_complete = 2131558412;
    public static final int user_edit = 2131558413;
    public static final int user_password_login = 2131558414;
    public static final int user_post_moment = 2131558415;
    public static final int user_save = 2131558416;
    public static final int user_spam = 2131558417;
    public static final int user_spam_white = 2131558418;

}
