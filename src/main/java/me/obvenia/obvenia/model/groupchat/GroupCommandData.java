/*
 * Data holder pairing a long expiry value with a list of target uids, each wrapped in TUser, and a
 * group's name and avatar.
 */
package me.obvenia.obvenia.model.groupchat;

import java.util.List;

public class GroupCommandData {
  public long expired_at;
  public List<TUser> target_ids;
  public Group group;

  public class TUser {
    public int uid;
  }

  public class Group {
    public String group_name;
    public String avatar;
  }

  public class User {
    public int uid;
  }
}
