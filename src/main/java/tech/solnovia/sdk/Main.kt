/*
 * Console entry point that drives XpointSdk from the command line.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The console start: logs the user in, prints every log line and each new check result with the SDK
 * state, and logs out when standard input ends.
 */
fun main(args: Array<String>) {
    val arguments = Arguments(args)
    val userId = arguments.userId ?: run {
        println("A user is needed: -u USER")
        exitProcess(1)
    }
    // Cuts each printed line to consoleLineLength characters when that is given, else prints it
    // whole.
    val printLine = { line: String -> println(arguments.consoleLineLength?.let { line.take(it) } ?: line) }
    Logger.setLogWriters(object : LogWriter() {
        override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) =
            printLine("$severity [$tag] $message" + (throwable?.let { ": $it" } ?: ""))
    })
    val sdk = XpointSdk.getInstance(backendUrl = arguments.port?.let { "http://localhost:$it" })
    sdk.login(userId, null, null)
    runBlocking {
        // combine emits once both flows have a value, then again on each change of either.
        val printer = combine(sdk.sdkState, sdk.checkResultFlow) { state, result -> "$state $result" }
            .onEach { printLine(it) }
            .launchIn(this)
        // The blocking read runs on the IO dispatcher, so the runBlocking thread stays free to run
        // the printer until standard input ends.
        withContext(Dispatchers.IO) { System.`in`.readAllBytes() }
        sdk.logout()
        printer.cancel()
    }
}
