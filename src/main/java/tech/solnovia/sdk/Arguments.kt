package tech.solnovia.sdk

/**
 * Parses "-p/--port", "-u/--user" and "-l/--length" options, each taking the following argument as
 * its value.
 */
internal class Arguments(args: Array<String>) {
    val userId: String?
    val port: Int?
    val consoleLineLength: Int?

    init {
        var userId: String? = null
        var port: Int? = null
        var consoleLineLength: Int? = null

        var isPort = false
        var isUserId = false
        var isConsoleLineLength = false

        // Each flag is set by one argument and consumed by the next; a repeated option keeps its
        // last value.
        for (arg in args) {
            if (isPort) {
                try {
                    // An unparsable number is reported and leaves the previous value, null by
                    // default.
                    port = arg.toInt()
                } catch (e: Throwable) {
                    println("Cant parse port number: " + arg)
                }
            }
            if (isConsoleLineLength) {
                try {
                    consoleLineLength = arg.toInt()
                } catch (e: Throwable) {
                    println("Cant parse consoleLineLength number: " + arg)
                }
            }
            if (isUserId) {
                userId = arg
            }

            // Reset on every argument, so a flag applies only to the immediately following one.
            isPort = arg == "-p" || arg == "--port"
            isUserId = arg == "-u" || arg == "--user"
            isConsoleLineLength = arg == "-l" || arg == "--length"
        }

        this.userId = userId
        this.port = port
        this.consoleLineLength = consoleLineLength
    }
}
