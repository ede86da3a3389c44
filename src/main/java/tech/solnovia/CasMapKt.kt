@file:JvmName("CasMapKt")

package tech.solnovia

import kotlinx.coroutines.sync.withLock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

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
        snapshot()[key]?.takeIf { (currentTimeMillis()-it.second).toDuration(DurationUnit.MILLISECONDS) < storeFor }?.let { return@getOrPutExpiring it.first }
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
        update { it2 ->
            HashMap(it2).apply {
                this[key] = new to currentTimeMillis()
            }
        }
        return new
    }
}
