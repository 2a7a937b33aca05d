package app.reflect

class Clock2Impl : Clock2 {
    override fun time(): Long {
        return Clock.now()
    }
}
