package me.zennerel.model.event.live;

/**
 * Marks an event that belongs to a live room.
 */
public interface ILiveEvent {
}
