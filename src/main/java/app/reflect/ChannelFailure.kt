package app.reflect

/** Posted on the event bus when an APDU exchange over [channel] failed with [error]. */
data class ChannelFailure(val channel: SessionChannel, val error: RuntimeException)
