/*
 * Wraps a list of entries, each with token, key, URL and thumbnail URL strings.
 */
package me.obvenia.obvenia.model.groupchat;

import java.util.List;

public class QNImageToken {

  public List<QNToken> data;

  public class QNToken {
    public String token;
    public String key;
    public String url;
    public String thumbnail_url;

    public QNToken() {
    }
  }

  public QNImageToken() {
  }
}
