/*
 * Group message subtype whose payload is a GroupTextContent, the same shape as the red bag tip
 * type.
 */
package me.obvenia.obvenia.model.groupchat;

public class GroupMessageRepuRedBagTipModel extends GroupMessageBaseModel {
  public GroupTextContent text;

  public GroupMessageRepuRedBagTipModel() {
  }
}
