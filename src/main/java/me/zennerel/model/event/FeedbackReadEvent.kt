package me.zennerel.model.event

/** Posted when the feedback replies were read. */
class FeedbackReadEvent
