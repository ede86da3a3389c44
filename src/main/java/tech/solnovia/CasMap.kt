package tech.solnovia

import kotlinx.coroutines.sync.Mutex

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
    fun get(host: K): V? = ref.value[host]
}
