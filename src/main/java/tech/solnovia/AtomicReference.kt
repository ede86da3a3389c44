package tech.solnovia

/**
 * A value that threads swap safely; the swap compares by equality, as CasMap.update expects.
 */
class AtomicReference<T>(value: T) {
    private val ref = java.util.concurrent.atomic.AtomicReference(value)

    var value: T
        get() = ref.get()
        set(value) = ref.set(value)

    /**
     * Puts [new] in place when the value equals [expected], and returns the value it found: equal
     * to [expected] when the swap happened.
     */
    fun compareAndSwap(expected: T, new: T): T {
        while (true) {
            val found = ref.get()
            if (found != expected || ref.compareAndSet(found, new)) return found
        }
    }
}
