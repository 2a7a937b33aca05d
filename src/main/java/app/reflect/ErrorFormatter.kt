package app.reflect

/** Names a migration step in reports: its class name. */
object ErrorFormatter {
    /**
     * This gives the simple name without the package, so steps with equal names in different
     * packages read the same.
     */
    @JvmStatic
    fun format(record: KeyRecord): String = record.javaClass.simpleName
}
