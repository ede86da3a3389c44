/*
 * Collects per-day log files written by the companion writer and uploads them through the API.
 * enableSubmission starts one looping coroutine that calls trySubmit at once and again after each
 * delay. trySubmit asks the API whether logs are wanted, then runs submit. submit prunes old
 * files, sends each file's unsent bytes, and stores the last file's date and cumulative byte count
 * in a marker file, so the next pass resumes from that offset.
 */
package unnamed

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Severity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.solnovia.AtomicReference
import tech.solnovia.Storage
import tech.solnovia.dateServices
import tech.solnovia.sdk.XpointApi
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

class LogSubmitter(
    private val scope: CoroutineScope,
    val api: XpointApi,
    val deviceID: String,
    val platform: String,
) {
    /**
     * Holds the running loop, so a second enableSubmission call returns early.
     */
    private val submitterJob: AtomicReference<Job?> = AtomicReference(null)

    /**
     * Read anew on every request, so changes apply to the next API call.
     */
    var client = "def"
    var brand: String? = null
    var userID: String? = null

    init {
        cleanup()
    }

    /**
     * Only names shaped like four-two-two digits plus ".log" count as logs; the marker file never
     * matches.
     */
    private fun getStoredLogsList() =
        Storage.main.items.filter { it.matches("\\d{4}-\\d{2}-\\d{2}\\.log".toRegex()) }

    /**
     * After enabling method will retrieve stored logs and try send them (if failed will try again later)
     */
    fun enableSubmission(nextAttemptDelay: Duration = 1.hours) {
        // Once set, the loop is never cleared here, so the delay passed by the first call stays in
        // force.
        if (submitterJob.value != null) return
        submitterJob.value = scope.launch {
            trySubmit()
            while (true) {
                delay(nextAttemptDelay)
                trySubmit()
            }
        }
    }

    internal suspend fun trySubmit() {
        val shouldSubmit = withContext(scope.coroutineContext) {
            api.shouldSendLogs(
                client = client,
                deviceId = deviceID,
                brand = brand,
                userId = userID,
                platform = platform,
            )
        }
        if (!shouldSubmit) {
            return
        }
        // A failed submit is swallowed; the loop retries after the next delay.
        runCatching { submit() }
    }

    /**
     * Returns null when the marker is absent or malformed, e.g. no '@' makes index 1 throw.
     */
    private fun getLastSent() = runCatching {
        val lastSubmit = Storage.main.read(lastSubmitInfoFile).decodeToString().split('@')
        lastSubmit[0] to lastSubmit[1].toInt()
    }.getOrNull()

    private fun setLastSent(date: String, size: Int) {
        Storage.main.write(lastSubmitInfoFile, "$date@$size".encodeToByteArray())
    }

    private suspend fun submit() {
        cleanup()
        if (getStoredLogsList().isEmpty()) return
        val lastSent = getLastSent()
        val (lastSentDate, lastSentSize) = lastSent ?: ("" to 0)
        val recordedDate = lastSent?.first
        getStoredLogsList().map { logFile ->
            val date = logFile.removeSuffix(".log")

            // Files for which compare is true are skipped with size 0.
            if (dateServices.compare(recordedDate, date)) {
                return@map date to 0
            }

            val isSubmittedFile = recordedDate == date

            // For the file submitted last time, only the bytes not yet sent are submitted
            val bytes = Storage.main.read(logFile).let {
                if (isSubmittedFile) it.drop(lastSentSize).toByteArray() else it
            }

            if (bytes.isNotEmpty()) withContext(scope.coroutineContext) {
                api.sendLogs(
                    logs = bytes,
                    client = client,
                    deviceId = deviceID,
                    brand = brand,
                    userId = userID,
                    platform = platform,
                )
            }
            // Only the last listed file's pair is kept as the new marker.
            date to bytes.size
        }.last().let { (date, size) ->
            setLastSent(
                date = date,
                size = if (lastSentDate == date) lastSentSize + size else size,
            )
        }
    }

    private fun cleanup() {
        // The newest-listed file is always kept: with 10 files, 9 - 6 = 3, so the first 3 listed
        // are removed and 7 remain.
        val maybeSubmittedFilesCount = getStoredLogsList().dropLast(1).size - storeLogsDays
        if (maybeSubmittedFilesCount <= 0) return
        getStoredLogsList()
            .take(maybeSubmittedFilesCount)
            .forEach(Storage.main::remove)
    }

    companion object {

        const val storeLogsDays = 6
        const val lastSubmitInfoFile = ".lastSubmitInfo"

        val writer: LogWriter = object : LogWriter() {
            override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
                // Trailing newlines are trimmed so each entry ends in exactly one.
                val text = "${currentDateTime} [$tag] ${message.trimEnd('\n')}\n"
                // The final true argument makes each entry append to that day's file.
                Storage.main.write(currentLogFileName, text.encodeToByteArray(), true)
            }
        }

        private val currentDateTime
            get() = dateServices.currentDateTime

        private val currentDate
            get() = dateServices.currentDate

        val currentLogFileName
            get() = "$currentDate.log"

    }
}
