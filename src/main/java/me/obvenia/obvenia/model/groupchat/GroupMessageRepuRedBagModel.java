/*
 * Group message subtype with the same packet fields as GroupMessageRedBagModel, but its own inner
 * Packet type, so the two packet types cannot be assigned to each other.
 */
package me.obvenia.obvenia.model.groupchat;

public class GroupMessageRepuRedBagModel extends GroupMessageBaseModel {
  public Packet packet;

  public class Packet {
    public String msg;
    public String packet_id;
    public String icon_url;

    public Packet() {
    }
  }

  public GroupMessageRepuRedBagModel() {
  }
}
