package tech.solnovia.sdk

/**
 * A scheduled action identified by name, with the time it is due and the suspending work to run.
 */
internal class Action(
    val name: String,
    val callTime: Long,
    val callAction: suspend () -> Unit,
)
