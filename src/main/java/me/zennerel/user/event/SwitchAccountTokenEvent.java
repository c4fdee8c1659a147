package me.zennerel.user.event;

/**
 * Has no fields; the type alone is the signal: a saved account's token changed.
 */
public class SwitchAccountTokenEvent {
}
