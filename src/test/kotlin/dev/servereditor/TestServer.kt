package dev.servereditor

import java.io.File
import java.nio.file.Files
import java.util.function.Consumer
import kotlin.test.assertTrue
import standin.Host

/** The plug-in on the stand-in server, in a folder of its own, driven line by line as the host's console. */
class TestServer(private val integrations: Boolean = false) {
    val folder: File = Files.createTempDirectory("server").toFile()
    val scripts = File(folder, "plugins/server-editor/scripts").apply { mkdirs() }
    private val out = mutableListOf<String>()
    /**
     * start() also assigns host, so a later start() replaces the host made here.
     */
    var host = start()
        private set

    /** Starts the server (again, on the same folder, after [stop]). */
    fun start(): Host = Host(folder, integrations).also {
        it.server.out = Consumer { line -> out += line }
        it.start()
        it.tick(1)
        host = it
    }

    fun stop() {
        if (host.plugin.isEnabled) host.stop()
    }

    /** Runs console lines, letting the storage thread catch up and a tick pass after each; returns what was printed. */
    fun run(vararg lines: String): List<String> {
        // The buffer is cleared on each call, so the result holds only what these lines printed.
        out.clear()
        for (l in lines) {
            // The number returned by handle is passed straight to tick as the count of ticks to
            // pass.
            host.tick(host.handle(l))
            (host.plugin as ServerEditorPlugin).io.submit {}.get()
            host.tick(1)
        }
        // This is a copy, because the next call clears out.
        return out.toList()
    }

    fun script(id: String, text: String) = File(scripts, "$id.json").writeText(text)
}

/**
 * Each wanted text may appear anywhere inside any printed line.
 */
fun assertSaid(lines: List<String>, vararg wanted: String) =
    wanted.forEach { w -> assertTrue(lines.any { w in it }, "'$w' not in $lines") }
