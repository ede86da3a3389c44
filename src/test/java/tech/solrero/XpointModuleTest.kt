/*
 * Drives XpointModule as a React Native host would, through promises and a context whose JS
 * modules are proxies. Every JS module call records its first argument in events. call settles
 * each method through a proxy Promise and returns the method name and its arguments. The module
 * takes its back-end address from a system property that points at BackendStub.
 */
package tech.solrero

import backend.BackendStub
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties
import tech.solnovia.sdk.eventually

/**
 * The host app's part: a React context that records the events sent to JS, and promises that
 * record how they are settled.
 */
@RunWith(RobolectricTestRunner::class)
class XpointModuleTest {
    private val events = CopyOnWriteArrayList<String>()

    private inner class Host : BridgeReactContext(RuntimeEnvironment.getApplication()) {
        // Every method of every JS module lands here, so events holds the first argument of each
        // call.
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args -> events += args[0] as String } as T
    }

    /** Calls [method] with a promise and returns how it was settled: "resolve" or "reject" with the arguments. */
    private fun call(method: (Promise) -> Unit): List<Any?> {
        val settled = LinkedBlockingQueue<List<Any?>>()
        method(Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, called, args ->
            settled += listOf(called.name) + args.orEmpty()
        } as Promise)
        // !! fails the test when the promise is not settled within 30 s.
        return settled.poll(30, TimeUnit.SECONDS)!!
    }

    private fun status(method: (Promise) -> Unit) = ((call(method)[1] as ReadableMap).getString("checkResponseStatus"))

    @Test
    fun hostCallsEveryMethodThroughTheModule() {
        val backend = BackendStub(0, 60, refusedClients = setOf("key-1"), refusedUsers = setOf("mallory")).start()
        val backendUrl = "http://localhost:${backend.port}"
        ShadowSystemProperties.override("debug.xpoint.backend", backendUrl)
        val module = XpointModule(Host())

        // Before prepare, login is rejected with the exception's class name and message.
        assertEquals(listOf("reject", "IllegalStateException", "Prepare SDK first"), call { module.login("alice", null, it) })
        assertEquals(listOf("resolve", true), call { module.prepare("key-1", it) })
        // The stub refuses key-1, yet the later checks are ALLOWED, so the second prepare replaced
        // the key.
        assertEquals(listOf("resolve", true), call { module.prepare("key-2", it) })
        assertEquals(listOf("resolve", true), call { module.login("alice", null, it) })
        assertEquals(listOf("resolve", true), call { module.setBrand("brand-1", it) })
        eventually { status { module.checkResult(it) } == "ALLOWED" }
        assertEquals("android", backend.checks.first().device.platform)
        assertEquals(listOf("resolve", true), call { module.startWagering(it) })
        assertEquals("ALLOWED", status { module.liteCheck(false, it) })
        // The forced lite check reaches the stub and carries the brand set earlier.
        assertEquals("ALLOWED", status { module.liteCheck(true, it) })
        assertEquals("brand-1", backend.checks.last().brand)
        assertEquals(listOf("resolve", true), call { module.stopWagering(it) })

        assertEquals(listOf("resolve", true), call { module.login("mallory", null, it) })
        eventually { status { module.checkResult(it) } == "DENIED" }
        // A refused start rejects with the Throwable itself as its first argument, unlike the two
        // strings of the login rejection.
        val refused = call { module.startWagering(it) }
        assertEquals("User mallory is refused", (refused[1] as Throwable).message)
        assertEquals(listOf("resolve", true), call { module.logout(it) })
        assertEquals("IDLE", status { module.checkResult(it) })

        assertEquals(listOf("resolve", "5.0.0"), call { module.version(it) })
        assertEquals(listOf("resolve", backendUrl), call { module.host(it) })
        // Events arrive asynchronously, so the test waits for at least five and then requires each
        // one to be checkResultChanged.
        eventually { events.size >= 5 }
        assertTrue(events.all { it == "checkResultChanged" })
        module.onHostDestroy()
        backend.stop()
    }
}
