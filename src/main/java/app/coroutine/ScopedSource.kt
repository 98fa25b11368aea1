package app.coroutine

/**
 * Opens a value for the length of a block and hands it, with a second argument, to that block.
 */
interface ScopedSource {
    suspend fun <R> withScope(block: suspend (ScopedValue, Any?) -> R): R
}

/** The value that a ScopedSource hands to its block. */
interface ScopedValue {
    fun read(): Any?
}
