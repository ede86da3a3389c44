package tech.solnovia.sdk

/** Waits until [condition] holds, failing after [seconds]. */
fun eventually(seconds: Long = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Not reached in $seconds s" }
        Thread.sleep(50)
    }
}
