/*
 * Animated expression entry that adds a title and a second resource id to the base resource id and
 * regular string.
 */
package me.obvenia.obvenia.model;

public class GIFModel extends ExpressionBaseModel {

    public GIFModel(int resId, String regular, String gif_title, int movie_res_id) {
        this.res_id = resId;
        this.regular = regular;
        this.gif_title = gif_title;
        this.movie_res_id = movie_res_id;
    }

    public String gif_title;

    public int movie_res_id;
}
