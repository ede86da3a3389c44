/*
 * Runs coroutines on one dedicated thread per scheduler, under a supervisor job kept in an atomic
 * reference so cancelAll can replace it. Fire-and-forget launches and periodic operations report
 * failures through a shared handler that logs unless silent. executeInScope suspends until its
 * block finishes, then rethrows the block's failure or returns its result. Periodic operations
 * reschedule themselves after each run.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import tech.solnovia.AtomicReference
import tech.solnovia.freeze

internal class Scheduler(name: String, val silent: Boolean = false) {

    private val coroutineContext = newSingleThreadContext("xpoint-$name-thread")

    /**
     * Read on every access through coroutineScope, so launches after cancelAll go to the newest
     * supervisor.
     */
    private val holderRef = AtomicReference<Holder>(newSupervisor(coroutineContext))

    @Synchronized
    fun cancelAll() {
        // Swaps in a fresh supervisor so later launches still run on the same thread, then cancels
        // every coroutine started before the swap.
        val started = holderRef.value
        holderRef.value = newSupervisor(coroutineContext)
        started.supervisorJob.cancel()
    }

    private val coroutineScope: CoroutineScope get() = holderRef.value.coroutineScope

    /**
     * Cancellation is ignored; any other exception is logged unless silent, then the failing
     * coroutine's context is cancelled.
     */
    private val defaultHandler = CoroutineExceptionHandler { coroutineContext, exception ->
        if (exception is CancellationException) {
            return@CoroutineExceptionHandler
        }
        if (!silent) {
            logger.e("Error in coroutineScope", exception)
        }
        coroutineContext.cancel()
    }

    fun launch(operation: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(defaultHandler, block = operation)
    }

    suspend fun <T> executeInScope(operation: suspend CoroutineScope.() -> T): T {
        // The handler and the block write these, and join waits for the child to end before they
        // are read.
        val failure = AtomicReference<Throwable?>(null)
        val result = AtomicReference<T?>(null)
        val handler = CoroutineExceptionHandler { coroutineContext, exception ->
            if (exception is CancellationException) {
                return@CoroutineExceptionHandler
            }
            failure.value = exception
            coroutineContext.cancel()
        }
        coroutineScope.launch(handler) {
            result.value = operation()
        }.join()
        failure.value?.let { throw it }
        // requireNotNull throws IllegalArgumentException if the result stayed null, for example
        // when the operation returned null.
        return requireNotNull(result.value)
    }

    fun startPeriodicOperation(operationName: String, periodInMillis: Long,
                               operation: suspend () -> Unit) {
        // Captured once, so the whole chain stays on this supervisor and a later cancelAll ends
        // it.
        val scope = coroutineScope
        scope.launch(defaultHandler) {
            doPeriodicOperationAndReschedule(operationName, operation, periodInMillis, scope)
        }
    }

    private suspend fun doPeriodicOperationAndReschedule(operationName: String,
                                                         operation: suspend () -> Unit,
                                                         periodInMillis: Long,
                                                         scope: CoroutineScope) {
        try {
            operation()
        } catch (e: Exception) {
            if (e !is CancellationException) {
                if (!silent) {
                    logger.e(e) { "Periodic operation $operationName failed" }
                }
            }
        }
        // The delay starts after the operation ends, so with a 1000 ms period and a 300 ms run,
        // starts come about 1300 ms apart.
        delay(periodInMillis)
        scope.launch(defaultHandler) {
            doPeriodicOperationAndReschedule(operationName, operation, periodInMillis, scope)
        }
    }

    companion object : KLogging() {
        /**
         * A SupervisorJob keeps one failing child from cancelling its siblings.
         */
        private fun newSupervisor(coroutineContext: CoroutineDispatcher): Holder {
            val supervisor = SupervisorJob()
            return Holder(
                supervisorJob = supervisor,
                coroutineScope = CoroutineScope(coroutineContext + supervisor)).freeze()
        }
    }

    private class Holder(val supervisorJob: CompletableJob, val coroutineScope: CoroutineScope)
}
