package me.zennerel.model.event.call;

/**
 * The answer to my revealing myself in an anonymous call.
 */
public class AnonycallLightResponse extends BaseCallEvent {
}
