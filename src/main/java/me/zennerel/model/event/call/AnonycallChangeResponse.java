package me.zennerel.model.event.call;

/**
 * The answer to changing the anonymous call partner.
 */
public class AnonycallChangeResponse extends BaseCallEvent {
}
