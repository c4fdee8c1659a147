/*
 * Group message subtype carrying a packet payload: message text, a string packet id and an icon
 * URL.
 */
package me.obvenia.obvenia.model.groupchat;

public class GroupMessageRedBagModel extends GroupMessageBaseModel {

  public Packet packet;

  public class Packet {
    public String msg;
    public String packet_id;
    public String icon_url;

    public Packet() {
    }
  }

  public GroupMessageRedBagModel() {
  }
}
