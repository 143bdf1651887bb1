package app.random

import java.util.Random

/** A thread-local holder that gives each thread its own [Random]. */
class RandomHolder : ThreadLocal<Random>() {
    override fun initialValue(): Random = Random()
}
