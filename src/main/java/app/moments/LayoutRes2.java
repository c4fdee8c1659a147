/*
 * Assigns seven named int values in ascending order; moments_complete and moments_next are blank
 * finals set in the static block, so callers read them at run time rather than compiling the
 * numbers in.
 */
package app.moments;

public final class LayoutRes2 {
    public static final int complete = 2131558400;
    public static final int feedback = 2131558401;
    public static final int finance_detail = 2131558402;
    public static final int moments_complete;
    public static final int moments_next;
    public static final int moments_post = 2131558408;
    public static final int ucrop_menu_activity = 2131558409;

    static {
        moments_complete = 2131558406;
        moments_next = 2131558407;
    }
}
