package tech.solnovia

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class CasMap<K,V> {
    companion object {
        /**
         * Pairs each value with a timestamp in milliseconds, the shape getOrPutExpiring reads.
         */
        fun <Key, Value> forCache(): CasMap<Key, Pair<Value, Long>> {
            return CasMap()
        }
    }

    private val ref = AtomicReference<Map<K,V>>(emptyMap())
    internal val lock = Mutex()

    fun snapshot(): Map<K, V> = ref.value

    fun clear() {
        ref.value = mapOf()
    }
    /**
     * Writers copy the map and swap it in, so a snapshot is never mutated after it is read.
     */
    fun set(key: K, value: V) = update { HashMap(it).apply { this[key] = value } }
    fun update(updater: (Map<K, V>) -> Map<K, V>) {
        var current = ref.value
        // Retries with the latest map whenever another writer won the swap; the updater may run
        // more than once, so it must have no side effects.
        while (true) {
            val newState = updater(current)
            val witness = ref.compareAndSwap(current, newState)
            if (current == witness) return
            else current = witness
        }
    }
    fun remove(key: K) = update { HashMap(it).apply { this.remove(key) } }
    fun get(key: K): V? = ref.value[key]
}

suspend fun <Key,Value> CasMap<Key, Pair<Value,Long>>.getOrPutExpiring(
    key: Key,
    storeFor: Duration,
    currentTimeMillis: ()-> Long,
    ignoreCache: Boolean = false,
    defaultValue: suspend () -> Value
): Value {
    if (!ignoreCache) {
        // Fast path without the lock: an entry younger than storeFor is returned as is. Example:
        // stored at 1000, now 1500, storeFor 1s gives age 500ms, a hit.
        snapshot()[key]?.takeIf { (currentTimeMillis()-it.second).toDuration(DurationUnit.MILLISECONDS) < storeFor }?.let { return it.first }
    }
    lock.withLock {
        if (!ignoreCache) {
            // Checked again under the lock so callers that queued behind one loader reuse its
            // result instead of loading again.
            snapshot()[key]?.takeIf { (currentTimeMillis()-it.second).toDuration(DurationUnit.MILLISECONDS) < storeFor}?.let { return it.first }
        }
        // Runs while holding the lock, so loads for every key are serialized; if it throws,
        // nothing is stored.
        val new = defaultValue()
        update {
            HashMap(it).apply {
                this[key] = new to currentTimeMillis()
            }
        }
        return new
    }
}
