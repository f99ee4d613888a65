package com.obdevel.example

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host example: Robolectric is the Android host here. It runs the commands given in the
 * system property "example" (separated by ';', each a name and its words), as the app's host
 * would call the native modules, and prints what comes back. The commands are listed in
 * [commands]; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val react by lazy { ReactHost(app) }

    private val commands: Map<String, (List<String>) -> Any?> by lazy {
        reactCommands(app, react) + afterpayCommands(react) + expoCommands(app, react) + makeupCommands(app) + networkCommands(app)
    }

    @Test
    fun run() {
        val script = System.getProperty("example").orEmpty()
        for (line in script.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            val command = commands[words[0]] ?: error("unknown command ${words[0]}; known: ${commands.keys}")
            println("> $line")
            println("  ${command(words.drop(1))}")
        }
    }
}
