/*
 * Provides the one shared slf4j logger and a process-wide timer that logs, per name, the
 * milliseconds since start was called; addEvent on a name never started logs nothing.
 */
package com.fushi.logging

import java.util.concurrent.ConcurrentHashMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The program's logger; logback.xml sends it to the console and to the logs folder. */
val fsLogger: Logger = LoggerFactory.getLogger("fs")

/** Named timings: each event is logged with the milliseconds since its measurement started. */
class Measurement private constructor() {
    private val starts = ConcurrentHashMap<String, Long>()

    fun start(name: String) {
        // Starting a name again resets its clock.
        starts[name] = System.currentTimeMillis()
    }

    fun addEvent(name: String, event: String) {
        val begin = starts[name] ?: return
        fsLogger.debug("$name $event: ${System.currentTimeMillis() - begin} ms")
    }

    companion object {
        private val instance = Measurement()

        fun getInstance(): Measurement? = instance
    }
}
