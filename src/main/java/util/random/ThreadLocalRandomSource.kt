/*
 * Backs kotlin.random.Random with the JDK's per-thread ThreadLocalRandom by extending the
 * library's internal AbstractPlatformRandom. The visibility suppression is what lets this compile.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package util.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

/**
 * This provides a Kotlin interface for ThreadLocalRandom generation.
 */
internal class ThreadLocalRandomSource : AbstractPlatformRandom() {
    /**
     * Fetched on every access, so each call uses the calling thread's own generator.
     */
    override val impl: Random
        get() = ThreadLocalRandom.current()

    /**
     * Half-open range: from is included and until is excluded. ThreadLocalRandom throws
     * IllegalArgumentException when from is not below until.
     */
    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override fun nextLong(from: Long, until: Long): Long {
        return ThreadLocalRandom.current().nextLong(from, until)
    }
}
