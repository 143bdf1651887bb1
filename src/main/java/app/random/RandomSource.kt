package app.random

import java.util.Random

/** A source of [Random] instances; subclasses decide which instance a caller gets. */
abstract class RandomSource {
    abstract fun getRandom(): Random
}
