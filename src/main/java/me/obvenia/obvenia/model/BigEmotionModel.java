/*
 * Large expression entry that adds a name, a title, an image URL and a thumbnail URL to the base
 * resource id and regular string; the constructor fills all six fields.
 */
package me.obvenia.obvenia.model;

public class BigEmotionModel extends ExpressionBaseModel {
    public String em_name;

    public String title;

    public String image_url;

    public String thumbnail_url;

    public BigEmotionModel(String em_name, int resId, String title, String regular, String image_url, String thumbnail_url) {
        this.em_name = em_name;
        this.res_id = resId;
        this.title = title;
        this.regular = regular;
        this.image_url = image_url;
        this.thumbnail_url = thumbnail_url;
    }
}
