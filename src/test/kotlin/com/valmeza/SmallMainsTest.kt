/*
 * Runs three small programs' main functions and checks them. The counter demo must print exactly
 * these lines, the figure loader must only not throw, and the messages tester must print three
 * localized titles and end with its completion line. Output is captured by swapping System.out for
 * a buffer around each call.
 */
package com.valmeza

import com.valmeza.tetris.messages.MessagesServiceTester
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import com.valmeza.common.counter.main as localCounterMain
import com.valmeza.tetris.logic.figure.main as shapeLoaderMain

class SmallMainsTest {

    /** The lines a main prints to System.out. */
    private fun printed(main: () -> Unit): List<String> {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true, Charsets.UTF_8))
        // System.out is restored in finally, so a main that throws does not leave later output
        // going into the buffer.
        try { main() } finally { System.setOut(out) }
        // Blank lines are dropped, so only non-blank printed lines are compared.
        return buffer.toString(Charsets.UTF_8).lines().filter { it.isNotBlank() }
    }

    @Test
    fun theyPrintWhatTheyCompute() {
        assertEquals(listOf(" get(something): 0", " inc(something): 1", " inc(something): 2", " clear(something): 0",
            " inc(something,14): 14"), printed { localCounterMain() })
        shapeLoaderMain() // throws if a figure does not load
        val messages = printed { MessagesServiceTester.main(emptyArray()) }
        assertEquals(listOf("English title: Tetris 5 min", "Russian title: Тетрис 5 минут", "German title: Tetris 5 Min"),
            messages.filter { "title:" in it })
        assertEquals("Test completed!", messages.last())
    }
}
