package me.zennerel.model.event.call;

/**
 * Asks the running call to end.
 */
public class CallQuitEvent extends BaseCallEvent {
}
