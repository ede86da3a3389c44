/*
 * Starts the console's main in a child JVM with this test's classpath against BackendStub, and
 * checks how its arguments are read.
 */
package tech.solnovia.sdk

import backend.BackendStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsoleTest {
    private fun start(vararg args: String): Process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
        "tech.solnovia.sdk.MainKt", *args,
    ).redirectErrorStream(true).start()

    @Test(timeout = 60_000)
    fun consolePrintsResultsWithTheStateAndLogsOutWhenInputEnds() {
        val backend = BackendStub(0, 60, refusedUsers = setOf("mallory")).start()
        try {
            val console = start("-p", backend.port.toString(), "-u", "mallory", "-l", "120")
            val lines = console.inputStream.bufferedReader().lineSequence().iterator()
            // The stub refuses mallory, so the LOGGED_CONNECTED line shows DENIED, and -l 120
            // makes that line exactly 120 characters long.
            val printed = generateSequence { lines.next() }.first { it.startsWith("LOGGED_CONNECTED") }
            assertTrue(printed, printed.contains("checkResponseStatus=DENIED, errors=["))
            assertEquals(120, printed.length)
            // Closing the console's input ends it: it logs out and exits with 0 once its output
            // has been read to the end.
            console.outputStream.close()
            lines.forEachRemaining {}
            assertEquals(0, console.waitFor())
        } finally {
            backend.stop()
        }
        val withoutUser = start("-p", "1")
        assertEquals("A user is needed: -u USER", withoutUser.inputStream.bufferedReader().readText().trim())
        assertEquals(1, withoutUser.waitFor())
    }

    @Test
    fun eachFlagTakesOnlyTheNextArgumentAndTheLastValueStays() {
        // -p takes -l as its value, and -l still takes 12. bob replaces alice. The last port
        // value, x, is no number, so port is null. The trailing -l has nothing after it and keeps
        // 12.
        val arguments = Arguments(arrayOf("-u", "alice", "--user", "bob", "-p", "-l", "12", "--port", "x", "-l"))
        assertEquals("bob", arguments.userId)
        assertNull(arguments.port)
        assertEquals(12, arguments.consoleLineLength)
        assertEquals(8080, Arguments(arrayOf("--port", "8080", "-u")).port)
    }
}
