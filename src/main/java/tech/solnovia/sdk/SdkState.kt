package tech.solnovia.sdk

enum class SdkState {
    SLEEP_CONNECTING,
    SLEEP_CONNECTED,
    SLEEP_ERROR,
    LOGGED_CONNECTING,
    LOGGED_CONNECTED,
    LOGGED_ERROR,
    CHECKING,
    ALLOWED,
    DENIED;

    /**
     * Every state outside the three SLEEP states counts as logged in.
     */
    fun isLoggedIn() = this !in listOf(SLEEP_CONNECTING, SLEEP_CONNECTED, SLEEP_ERROR)

    fun canStartGame() = connectionStatus() == ConnectionStatus.CONNECTED

    fun isActive() = this in listOf(CHECKING, ALLOWED)

    fun connectionStatus(): ConnectionStatus? = when (this) {
        SLEEP_ERROR, LOGGED_ERROR -> ConnectionStatus.ERROR
        // Null means the connection is not settled yet, so canStartGame is false.
        SLEEP_CONNECTING, SLEEP_CONNECTED, LOGGED_CONNECTING -> null
        else -> ConnectionStatus.CONNECTED
    }

    fun isConnectionError() = this in listOf(SLEEP_ERROR, LOGGED_ERROR)
}

enum class ConnectionStatus { CONNECTED, ERROR }
