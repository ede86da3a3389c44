package tech.solnovia

import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

/**
 * Nothing is frozen on the JVM: the value is returned unchanged.
 */
fun <T> freeze(value: T): T = value

@JvmName("freezeReceiver")
fun <T> T.freeze(): T = this

fun uuid(): String = UUID.randomUUID().toString()

object dateServices {
    /** Today as yyyy-MM-dd, the name of the day's log file. */
    val currentDate: String
        get() = LocalDate.now().toString()

    val currentDateTime: String
        get() = LocalDateTime.now().toString()

    /**
     * True when the file's date is before the recorded date, so that file was sent whole already;
     * false when nothing is recorded.
     */
    fun compare(recordedDate: String?, fileDate: String): Boolean =
        recordedDate != null && fileDate < recordedDate
}
