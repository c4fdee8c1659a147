package me.zennerel.user.event;

/**
 * Posted when the bound phone number has changed, so screens that show it reload the user.
 */
public class RefreshPhoneNumberEvent {
}
