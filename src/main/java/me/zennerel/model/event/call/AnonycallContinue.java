package me.zennerel.model.event.call;

/**
 * Asks the anonymous call to carry on.
 */
public class AnonycallContinue extends BaseCallEvent {
}
