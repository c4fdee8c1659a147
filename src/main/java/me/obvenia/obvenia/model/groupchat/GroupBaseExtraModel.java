/*
 * Plain holder of four string fields, used as the extra of GroupMessageBaseModel.
 */
package me.obvenia.obvenia.model.groupchat;

public class GroupBaseExtraModel {
  public String regular;
  public String pw_description;
  public String em_name;
  public String content;

  public GroupBaseExtraModel() {
  }
}
