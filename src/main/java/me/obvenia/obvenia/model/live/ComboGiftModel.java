/*
 * Plain data holder for one combo gift; combo_total is a String here, while uid, price and id are
 * ints.
 */
package me.obvenia.obvenia.model.live;

public class ComboGiftModel {
    public int uid;
    public String avatar;
    public String describe;
    public String name;
    public String image_url;
    public String combo_total;
    public int price;
    public int id;
    public String live_id;
    public String combo_id;

}
