package co.touchlab.kermit

/**
 * Gives a companion object a [logger] tagged with the name of the class that owns it.
 */
open class KLogging {
    val logger: Logger = Logger.withTag(javaClass.enclosingClass?.simpleName ?: javaClass.simpleName)
}
