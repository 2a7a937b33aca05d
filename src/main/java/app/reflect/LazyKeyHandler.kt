package app.reflect

object LazyKeyHandler {
    val handler: BleCallback by lazy(LazyKeyHandlerFactory)

    val instance: LazyKeyHandler
        get() = this
}
