/*
 * Empty event class; receivers react to its type alone.
 */
package me.zennerel.model.event.im;

public class TimLogonEvent {
    public TimLogonEvent() {
    }

}
