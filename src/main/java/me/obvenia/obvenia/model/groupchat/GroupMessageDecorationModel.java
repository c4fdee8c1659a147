/*
 * Group message subtype whose payload is a GroupTextContent, the same shape as the text message
 * type.
 */
package me.obvenia.obvenia.model.groupchat;

public class GroupMessageDecorationModel extends GroupMessageBaseModel {

  public GroupTextContent text;

  public GroupMessageDecorationModel() {
  }
}
