/*
 * Checks small SDK rules in isolation: the action loop, the expiring cache,
 * Scheduler.executeInScope and what each SdkState means.
 */
package tech.solnovia.sdk

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.solnovia.CasMap
import tech.solnovia.getOrPutExpiring

class SdkRulesTest {
    @Test
    fun actionsLoopWaitsForTheNextActionAndEndsWhenTheSessionStops() = runBlocking {
        val session = Session(SessionKey("key", "alice", null, null, EnvironmentType.PROD), 1, null, System::currentTimeMillis, {}) {}
        val start = System.currentTimeMillis()
        var ranAt = 0L
        // The action is due 300 ms after start and stops the session, so the loop must wait for it
        // and then return; withTimeout fails the test if the loop never ends.
        session.actions.schedule(Action("stop", start + 300) {
            ranAt = System.currentTimeMillis()
            session.stop()
        })
        withTimeout(5000) { runActionLoop(session, ActionExecutorImpl(System::currentTimeMillis)) }
        assertTrue(ranAt - start in 300..2000)
        assertTrue(System.currentTimeMillis() - ranAt < 1000)
    }

    @Test
    fun cachedValueExpiresAfterItsTimeAndIgnoreCacheLoadsAgain() = runBlocking {
        val cache = CasMap.forCache<String, Int>()
        var now = 1000L
        var loads = 0
        // A one-second lifetime on a fake clock: the value is loaded at 1000, still served at 1999
        // and reloaded at 2000. ignoreCache loads again, and that new value is kept for the next
        // get.
        suspend fun get(ignoreCache: Boolean = false) = cache.getOrPutExpiring("k", 1.seconds, { now }, ignoreCache) { ++loads }
        assertEquals(1, get())
        now = 1999
        assertEquals(1, get())
        now = 2000
        assertEquals(2, get())
        assertEquals(3, get(ignoreCache = true))
        assertEquals(3, get())
    }

    @Test
    fun executeInScopeReturnsTheResultOrRethrowsTheFailure() = runBlocking {
        val scheduler = Scheduler("test", silent = true)
        assertEquals("done", scheduler.executeInScope { "done" })
        // The failure comes back with its own type and message, and the scheduler still runs
        // blocks afterwards.
        val failure = assertThrows(IllegalStateException::class.java) { runBlocking { scheduler.executeInScope { error("failed") } } }
        assertEquals("failed", failure.message)
        assertEquals(2, scheduler.executeInScope { 2 })
    }

    @Test
    fun sdkStatesMapToLoginConnectionAndActivity() {
        val states = SdkState.values().toList()
        // Expected values follow the declaration order of the nine states; drop(3) shows that the
        // first three are the only ones not logged in.
        assertEquals(listOf(null, null, ConnectionStatus.ERROR, null, ConnectionStatus.CONNECTED, ConnectionStatus.ERROR,
            ConnectionStatus.CONNECTED, ConnectionStatus.CONNECTED, ConnectionStatus.CONNECTED), states.map { it.connectionStatus() })
        assertEquals(states.drop(3), states.filter { it.isLoggedIn() })
        assertEquals(listOf(SdkState.CHECKING, SdkState.ALLOWED), states.filter { it.isActive() })
        assertEquals(states.filter { it.connectionStatus() == ConnectionStatus.CONNECTED }, states.filter { it.canStartGame() })
        assertEquals(listOf(SdkState.SLEEP_ERROR, SdkState.LOGGED_ERROR), states.filter { it.isConnectionError() })
    }
}
