/*
 * Fields shared by the group message types below, which extend it and each add one payload field.
 */
package me.obvenia.obvenia.model.groupchat;

public class GroupMessageBaseModel {

  public int dialog_type;
  public GroupBaseGroupModel group;
  public GroupBaseUserModel user;

  public int direction;
  public int message_id;
  public String update_time;

  public boolean isshowtime;

  public GroupBaseExtraModel extra;
  public int send_status;

  public GroupMessageBaseModel() {
  }
}
