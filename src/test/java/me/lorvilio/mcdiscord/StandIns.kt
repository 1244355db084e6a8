package me.lorvilio.mcdiscord

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.fail
import paperstub.StubServer

/**
 * Polls for up to ten seconds until a line contains every one of the texts.
 */
fun awaitLine(lines: () -> List<String>, vararg texts: String): String {
    repeat(200) {
        lines().firstOrNull { line -> texts.all { it in line } }?.let { return it }
        Thread.sleep(50)
    }
    return fail("No line with ${texts.toList()} in:\n" + lines().joinToString("\n"))
}

/**
 * The plug-in, loaded from its plugin.yml by the stand-in server, as the README's start command
 * runs it, with what the server prints kept.
 */
class Server(root: File) {
    private val printed = ByteArrayOutputStream()
    val server          = StubServer(PrintStream(printed, true, "UTF-8"))

    init { server.load(javaClass.classLoader, root) }

    fun lines() = printed.toString("UTF-8").lines().dropLast(1)

    /**
     * Runs a console line and returns what it printed to the console.
     */
    fun run(line: String): List<String> {
        val before = lines().size
        server.console(line)
        return lines().drop(before).filter { it.startsWith("[to console]") }
    }

    fun await(vararg texts: String) = awaitLine(::lines, *texts)
}

/**
 * stubs/backend/server.js, started as the README says, with its settings in env.
 */
class Backend(vararg env: Pair<String, String>) {
    private val process = ProcessBuilder("node", "stubs/backend/server.js").redirectErrorStream(true)
        .apply { environment().putAll(env) }.start()
    val lines = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines += it } }
        await("gists and webhooks on")
        await("backend on")
    }

    fun await(vararg texts: String) = awaitLine({ lines }, *texts)

    fun send(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }

    fun stop() { process.destroy(); process.waitFor() }
}
