/*
 * Declares int constants in hexadecimal for other code to refer to by name; the values rise down
 * the class, and it holds no behaviour or state.
 */
package app.im.chat;

public final class FaceResources {
    public static final int emotion_regular = 0x7f030001;
    public static final int emotion_res_id = 0x7f030002;
    /**
     * 0x7f030004 is two above emotion_res_id, so the values here are not contiguous.
     */
    public static final int gif_regular = 0x7f030004;
    public static final int gif_res_id = 0x7f030005;
    public static final int gif_title = 0x7f030006;
    public static final int movie_res_id = 0x7f030007;
    public static final int pipi_face_index = 0x7f030008;
    public static final int zhizhang_face_index = 0x7f030009;
    public static final int zhizhang_regular = 0x7f03000a;
    public static final int zhizhang_res_id = 0x7f03000b;
    public static final int zhizhang_title = 0x7f03000c;
}
