/*
 * Plain holder for one gift entry with its combo id and total, id, description and image URL.
 */
package me.obvenia.obvenia.model;

public class WildGiftModel {
    public String combo_id;
    public int combo_total;
    public int id;
    public String description;
    public String image_url;
}
