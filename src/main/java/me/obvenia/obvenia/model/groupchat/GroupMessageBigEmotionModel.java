/*
 * Group message subtype whose payload is an image resource with an id, thumbnail and full URLs,
 * width, height and name.
 */
package me.obvenia.obvenia.model.groupchat;

public class GroupMessageBigEmotionModel extends GroupMessageBaseModel {
  public BigEmotion image;

  public class BigEmotion {

    public int res_id;
    public String thumbnail_url;
    public int width;
    public int height;
    public String name;
    public String image_url;

    public BigEmotion() {
    }
  }

  public GroupMessageBigEmotionModel() {
  }
}
