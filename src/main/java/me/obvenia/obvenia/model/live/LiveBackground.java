/*
 * Plain data holder for a background's integer type and its url.
 */
package me.obvenia.obvenia.model.live;

public class LiveBackground{
    public int type;
    public String url;
    public LiveBackground() {
    }
}
