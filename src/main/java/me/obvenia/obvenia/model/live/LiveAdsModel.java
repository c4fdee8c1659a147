/*
 * Plain data holder for an ad: image url, link url, title and id.
 */
package me.obvenia.obvenia.model.live;

public class LiveAdsModel {
    public String image_url;
    public String link_url;
    public String title;
    public int id;
}
