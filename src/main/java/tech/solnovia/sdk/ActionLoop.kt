package tech.solnovia.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Runs the session's actions in a loop until the session stops; any failure ends the loop and is
 * only logged.
 */
internal suspend fun CoroutineScope.runActionLoop(session: Session, executor: ActionExecutorImpl) {
    try {
        if (session.isActive()) {
            ActionExecutorImpl.logger.d { "Running actions of session #" + session.id }

            var nextActionDelay = session.actions.execute(executor.currentTimeMillis())
            while (true) {
                // Sleeps until the earliest of the next action time, the work period and the delay
                // cap; a null next time means no action is due.
                val waitFor = minOf(
                    nextActionDelay ?: Long.MAX_VALUE,
                    session.workPeriod().inWholeMilliseconds,
                    ActionExecutorImpl.MAX_DELAY_MILLIS,
                )

                // A zero or negative wait skips the delay so overdue actions run at once.
                if (session.isActive() && waitFor > 0) {
                    ActionExecutorImpl.logger.d { "Waiting in job #" + session.id + " for " + waitFor / 1000 + " secs" }
                    delay(waitFor)
                }

                // Checked after waking so a session that stopped during the delay runs no further
                // actions.
                if (!session.isActive())
                    break

                ActionExecutorImpl.logger.d { "Running actions of session #" + session.id }
                nextActionDelay = session.actions.execute(executor.currentTimeMillis())
            }
        }
    } catch (e: Throwable) {
        ActionExecutorImpl.logger.d { "Runner failed for session #" + session.id }
    }

    ActionExecutorImpl.logger.d { "Finished job for session #" + session.id }
}
