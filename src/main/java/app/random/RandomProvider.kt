/*
 * Supplies a Random by returning whatever RandomHolder's get yields.
 */
package app.random

import java.util.Random

class RandomProvider : RandomSource() {

    private val threadLocalRandom = RandomHolder()

    override fun getRandom(): Random {
        return threadLocalRandom.get()
    }
}
