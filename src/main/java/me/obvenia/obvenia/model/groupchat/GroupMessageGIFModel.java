/*
 * Group message subtype carrying a named GIF identified by two integer resource ids.
 */
package me.obvenia.obvenia.model.groupchat;

public class GroupMessageGIFModel extends GroupMessageBaseModel {

  public GIF gif;

  public class GIF {
    public String gif_name;
    public int movie_res_id;
    public int res_id;

    public GIF() {
    }
  }

  public GroupMessageGIFModel() {
  }
}
