package guard

/** The spider plugin's name for [FinishGuard]: one value under two names. */
object JarUiGuard {
    var suppressUntil: Long
        get() = FinishGuard.suppressUntil
        set(value) {
            FinishGuard.suppressUntil = value
        }
}
