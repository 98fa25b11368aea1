/*
 * Checks that runSuspend reads the ScopedValue inside the source's withScope block: the fake
 * source is open only while the block runs, so a read after the scope closes would give closed
 * rather than value.
 */
package app.coroutine

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CoroutineRunnerTest {
    @Test
    fun runSuspendReadsTheValueWhileTheSourceHoldsItOpen() {
        var open = false
        val source = object : ScopedSource {
            override suspend fun <R> withScope(block: suspend (ScopedValue, Any?) -> R): R {
                open = true
                try {
                    return block(object : ScopedValue {
                        override fun read() = if (open) "value" else "closed"
                    }, null)
                } finally {
                    open = false
                }
            }
        }

        assertEquals("value", runBlocking { runSuspend(source) })
    }
}
