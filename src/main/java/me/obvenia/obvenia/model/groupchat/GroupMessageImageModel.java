/*
 * Group message subtype whose payload is an image with width and height, full and thumbnail URLs,
 * and a name.
 */
package me.obvenia.obvenia.model.groupchat;

public class GroupMessageImageModel extends GroupMessageBaseModel {

  public class GroupImage {
    public int width;
    public int height;
    public String image_url;
    public String thumbnail_url;
    public String name;

    public GroupImage() {
    }
  }

  public GroupImage image;
}
