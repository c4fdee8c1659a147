/*
 * Mutable event; the poster fills the public labels field before sending it.
 */
package me.zennerel.user.event;

/**
 * Posted after the self-description labels are saved: the label names joined by commas, "" when
 * none is left.
 */
public class RefreshLabels {
    public String labels;
}
