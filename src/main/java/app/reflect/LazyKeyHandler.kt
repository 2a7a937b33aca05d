/*
 * Holds one shared BroadcastSender, built by LazyKeyHandlerFactory on first access to handler.
 */
package app.reflect

object LazyKeyHandler {
    val handler: BroadcastSender by lazy(LazyKeyHandlerFactory)
}
