/*
 * Call event that adds a cost time and an array of hint strings to the shared call fields.
 */
package me.zennerel.model.event.call;

public class AnonycallChangeNotify extends BaseCallEvent {
    public int costTime;
    public String[] hint;
}
