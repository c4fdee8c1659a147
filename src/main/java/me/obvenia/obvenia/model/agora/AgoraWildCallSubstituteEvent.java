/*
 * Call event that carries a single int reason, set at construction.
 */
package me.obvenia.obvenia.model.agora;

public class AgoraWildCallSubstituteEvent extends AgoraCallEvent {
    public int reason;
    public AgoraWildCallSubstituteEvent(int reason) {
        super();
        this.reason = reason;
    }
}
