package app.reflect

object LazyKeyHandler {
    val handler: BleCallback by lazy(LazyKeyHandlerFactory)
}
