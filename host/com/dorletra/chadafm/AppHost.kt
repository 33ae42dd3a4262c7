package com.dorletra.chadafm

import java.io.File
import java.io.PrintStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The README's start command: runs the app under Robolectric from its launcher activity and takes
 * a user's commands on standard input, one a line. After each it prints the screen and saves a
 * screenshot under target/screens/. The app's log goes to target/logcat.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun run() {
        ShadowLog.stream = PrintStream(File("target/logcat.txt"))
        val device = Device().launch()
        var shots = 0
        while (true) {
            print(device.screen())
            val file = File("target/screens/%02d.png".format(shots++))
            device.screenshot(file)
            println("screenshot: $file")
            print("> ")
            val words = (readLine() ?: return).trim().split(Regex("\\s+"))
            try {
                when (words[0]) {
                    "tab" -> device.tab(words[1])
                    "tap" -> device.tap(words[1].toInt())
                    "play" -> device.click(R.id.play_btn)
                    "exit" -> device.click(R.id.exit_btn)
                    "back" -> device.back()
                    "swipe" -> device.swipeAway()
                    "wait" -> device.settle()
                    "quit" -> return
                    else -> println("commands: tab home|quran|countries, tap N, play, exit, back, swipe, wait, quit")
                }
            } catch (e: Exception) {
                println("error: $e"); e.printStackTrace()
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
