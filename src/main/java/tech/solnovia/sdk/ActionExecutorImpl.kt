package tech.solnovia.sdk

import co.touchlab.kermit.KLogging

/**
 * Runs each started session's actions loop on its own scheduler.
 */
internal class ActionExecutorImpl(val currentTimeMillis: () -> Long) {
    private val scheduler = Scheduler("actions")

    fun start(session: Session) = scheduler.launch { runActionLoop(session, this@ActionExecutorImpl) }

    fun cancelAll() = scheduler.cancelAll()

    companion object : KLogging() {
        const val MAX_DELAY_MILLIS = 60_000L
    }
}
