package me.zennerel.model.event

/** Posted when feedback has new replies. */
class FeedbackEvent
