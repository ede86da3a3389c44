package tech.solnovia

import java.io.File

/**
 * Files in one folder.
 */
class Storage(private val folder: File) {
    /** File names, sorted, so that date-named logs come oldest first. */
    val items: List<String>
        get() = folder.list()?.sorted() ?: emptyList()

    fun read(name: String): ByteArray = File(folder, name).readBytes()

    @Synchronized
    fun write(name: String, bytes: ByteArray, append: Boolean = false) {
        folder.mkdirs()
        if (append) File(folder, name).appendBytes(bytes) else File(folder, name).writeBytes(bytes)
    }

    fun remove(name: String) {
        File(folder, name).delete()
    }

    companion object {
        /** Under java.io.tmpdir, which on Android is the app's cache folder. */
        val main = Storage(File(System.getProperty("java.io.tmpdir"), "xpoint"))
    }
}
