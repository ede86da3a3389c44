// Stand-in for the string table that the obfuscator generates, which is not available. It decodes
// nothing: each string is a marker made from its id, so that the calling code runs.
package io.michaelrocks.paranoid

object `Deobfuscator$sdk$Release` {
    @JvmStatic
    fun getString(id: Long): String = "[string $id]"
}
