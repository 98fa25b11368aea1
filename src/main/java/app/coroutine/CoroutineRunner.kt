/*
 * Suspends in the source's withScope and returns what read() gives for the scoped value.
 */
package app.coroutine

suspend fun runSuspend(source: ScopedSource): Any? {
    return source.withScope { value, _ ->
        value.read()
    }
}
