/*
 * Group message subtype whose payload is a GroupTextContent holding text and a user list.
 */
package me.obvenia.obvenia.model.groupchat;

public class GroupMessageRedBagTipModel extends GroupMessageBaseModel {
  public GroupTextContent text;

  public GroupMessageRedBagTipModel() {
  }
}
