/*
 * Returns a value in [0, upperBound) that is always the same for a given seed, plus one random
 * seed drawn when the companion is first loaded.
 */
package tech.pritafen.eitri.android.crypto

import java.util.Random

class RandomNumbersService {
    companion object {
        val SESSION_SEED_NUMBER = Random().nextLong()
    }

    fun generatePredictableNumber(seed: Long, upperBound: Int): Int {
        val random = Random(
            seed
        )
        return random.nextInt(upperBound)
    }
}
