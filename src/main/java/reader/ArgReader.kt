package reader

/** Reads the spider call arguments handed over by the Dart side, by index. */
object ArgReader {
    fun boolean(index: Int, args: List<Any?>): Boolean = when (val value = args.getOrNull(index)) {
        is Boolean -> value
        is String -> value.toBoolean()
        else -> false
    }

    fun string(index: Int, args: List<Any?>): String = args.getOrNull(index)?.toString() ?: ""

    fun stringList(index: Int, args: List<Any?>): List<String> = when (val value = args.getOrNull(index)) {
        is List<*> -> value.mapNotNull { it?.toString() }
        null -> emptyList()
        else -> listOf(value.toString())
    }
}
