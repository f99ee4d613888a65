package com.obdevel.example

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * The host example: Robolectric is the Android host here. It runs the commands given in the
 * system property "example" (separated by ';', each a name and its words), as the app's host
 * would call the native modules, and prints what comes back. The commands are listed in
 * [commands]; see the README.
 */
@RunWith(RobolectricTestRunner::class)
// The chat's collector stand-in is trusted through the JVM's trust store, which Conscrypt doesn't read.
@ConscryptMode(ConscryptMode.Mode.OFF)
class HostExample {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val react by lazy { ReactHost(app) }

    private val commands: Map<String, (List<String>) -> Any?> by lazy {
        reactCommands(app, react) + afterpayCommands(react) + expoCommands(app, react) + chatCommands(app, react) + makeupCommands(app) + networkCommands(app) +
            tryOnCommands(app, react)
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
