package app.random

import java.util.Random

class RandomProvider : RandomSource() {

    private val threadLocalRandom = RandomHolder(0)

    override fun getRandom(): Random {
        // The cast is unchecked, so a held value that is not a java.util.Random throws
        // ClassCastException.
        return threadLocalRandom.get() as Random
    }
}
