/*
 * Plain holder for a group's name, avatar and string id, used as GroupMessageBaseModel's group
 * field.
 */
package me.obvenia.obvenia.model.groupchat;

public class GroupBaseGroupModel {

  public String group_name;
  public String avatar;
  public String group_id;

  public GroupBaseGroupModel() {
  }
}
