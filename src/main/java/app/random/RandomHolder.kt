package app.random

import java.util.Random

/** A thread-local holder; kind 0 gives each thread its own [Random]. */
class RandomHolder(private val kind: Int) : ThreadLocal<Any>() {
    override fun initialValue(): Any = when (kind) {
        0 -> Random()
        else -> throw IllegalArgumentException("Unknown holder kind $kind")
    }
}
