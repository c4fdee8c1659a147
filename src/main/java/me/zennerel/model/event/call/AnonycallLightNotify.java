package me.zennerel.model.event.call;

/**
 * The other side revealed themselves in an anonymous call.
 */
public class AnonycallLightNotify extends BaseCallEvent {
}
