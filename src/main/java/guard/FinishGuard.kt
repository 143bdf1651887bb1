package guard

/** Uptime (ms) until which MainActivity.finish() requested by a jar UI flow is suppressed. */
object FinishGuard {
    @Volatile
    var suppressUntil: Long = 0L
}
