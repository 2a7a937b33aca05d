package app.reflect

interface Link {
    fun next(): LinkTarget
}
