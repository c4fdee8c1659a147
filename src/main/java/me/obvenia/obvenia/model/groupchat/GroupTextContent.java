/*
 * Text payload shared by several group message types: the string content plus a list of
 * GroupBaseUserModel entries.
 */
package me.obvenia.obvenia.model.groupchat;

import java.util.List;

public class GroupTextContent {
  public String content;
  public List<GroupBaseUserModel> atUsers;

  public GroupTextContent() {
  }
}
