/*
 * Tests the daily log files against a local BackendStub that stores received logs in a temporary
 * folder. The files live in the shared Storage.main, so log files and the last-submit record are
 * wiped before and after each test. LogSubmitter keeps the record as "day@offset", with the offset
 * counting bytes of that day already sent. Later submits send only the bytes after it and then
 * move the record forward.
 */
package unnamed

import backend.BackendStub
import co.touchlab.kermit.Logger
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import tech.solnovia.Storage
import tech.solnovia.sdk.EnvironmentType
import tech.solnovia.sdk.XpointApi
import tech.solnovia.sdk.XpointSdk
import tech.solnovia.sdk.eventually

class LogSubmitterTest {
    private val storage = Storage.main
    private val received = Files.createTempDirectory("received-logs").toFile()
    private val backend = BackendStub(0, 60, logFolder = received).start()
    private val api = XpointApi("http://localhost:${backend.port}")

    @Before
    @After
    fun clearStorage() {
        storage.items.filter { it.endsWith(".log") || it == LogSubmitter.lastSubmitInfoFile }.forEach(storage::remove)
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun sdkWritesEveryLogLineToTheDayFileAndSubmitsTheDay() {
        storage.write(LogSubmitter.currentLogFileName, "earlier line\n".encodeToByteArray())
        XpointSdk(null, "http://localhost:${backend.port}", EnvironmentType.CUSTOM)
        // Content that was already in the day file is delivered once the SDK starts; `eventually`
        // polls because submission is asynchronous.
        eventually { received.listFiles()?.singleOrNull()?.readText() == "earlier line\n" }
        // The record is written last, so no later test sees it appear.
        eventually { storage.items.contains(LogSubmitter.lastSubmitInfoFile) }
        Logger.i("after the SDK started")
        // A log line written after startup is appended to the current day file.
        assertTrue(storage.read(LogSubmitter.currentLogFileName).decodeToString().endsWith("[] after the SDK started\n"))
    }

    @Test
    fun submitterSendsOnlyUnsentBytesSkipsOlderDaysAndKeepsSixOlderFiles() = runBlocking {
        (1..9).forEach { storage.write("2024-01-0$it.log", "day$it".encodeToByteArray()) }
        // The record marks the first 2 bytes of "day8" as already sent.
        storage.write(LogSubmitter.lastSubmitInfoFile, "2024-01-08@2".encodeToByteArray())
        val submitter = LogSubmitter(this, api, "device-1", "jvm")
        // Building the submitter prunes the two oldest day files.
        assertEquals((3..9).map { "2024-01-0$it.log" }, storage.items.filter { it.endsWith(".log") })
        submitter.trySubmit()
        // "y8" is what remains of "day8" after offset 2. Days 3 to 7 lie before the recorded day
        // and are skipped, and "day9" follows in full.
        assertEquals("y8day9", File(received, "device-1.log").readText())
        // The new offset 4 is the length of "day9".
        assertEquals("2024-01-09@4", storage.read(LogSubmitter.lastSubmitInfoFile).decodeToString())
        storage.write("2024-01-09.log", "+more".encodeToByteArray(), append = true)
        submitter.trySubmit()
        // The second submit sends only the appended "+more", which is added to the same device
        // file.
        assertEquals("y8day9+more", File(received, "device-1.log").readText())
    }

    @Test
    fun nothingIsSentWhenTheBackEndDoesNotAskForLogs() = runBlocking {
        // This stub has no log folder. The test expects that it does not request logs, so no
        // submit record should be written.
        val notAsking = BackendStub(0, 60).start()
        storage.write("2024-01-01.log", "day1".encodeToByteArray())
        LogSubmitter(this, XpointApi("http://localhost:${notAsking.port}"), "device-1", "jvm").trySubmit()
        notAsking.stop()
        assertFalse(storage.items.contains(LogSubmitter.lastSubmitInfoFile))
    }
}
