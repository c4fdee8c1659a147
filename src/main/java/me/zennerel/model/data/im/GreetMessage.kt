package me.zennerel.model.data.im

/** A page of greetings; next is the cursor for the following page. */
data class GreetMessage(
    var greets: List<GreetInfo>? = null,
    var next: Long = 0,
    var end: Int = 0,
    var hasMore: Boolean = false
)
