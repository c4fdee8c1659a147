package me.zennerel.model.event.call;

/**
 * The answer to starting an anonymous call.
 */
public class AnonycallStartResponse extends BaseCallEvent {
}
