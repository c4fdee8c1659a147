package me.zennerel.model.event.call;

/**
 * The call was stopped by the server; msg says why.
 */
public class CallStopNotify extends BaseCallEvent {
}
