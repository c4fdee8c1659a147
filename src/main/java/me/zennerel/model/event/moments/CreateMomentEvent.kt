package me.zennerel.model.event.moments

import me.zennerel.model.data.moments.Moment

/** Posted when the user published a moment. */
class CreateMomentEvent(val moment: Moment)
