package dev.servereditor

import java.io.File
import java.nio.file.Files
import java.util.function.Consumer
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import standin.Host

/** The in-game self test: phase 1 runs to DONE on the stand-in server, with the shipped example scripts. */
class SelfTestJobTest {
    @Test
    fun `phase 1 of the self test runs to DONE with no failing check, its report named without a folder`() {
        val folder = Files.createTempDirectory("server").toFile()
        // The path has no folder, so the report lands in the working directory; it is deleted as
        // soon as it has been read.
        val report = File("selftest-report.txt")
        val properties = mapOf(
            "servereditor.selftest" to "1",
            "servereditor.selftest.out" to report.path,
            "servereditor.selftest.smoke" to "docs/examples/smoke",
            "servereditor.selftest.docs" to "docs",
        )
        // System properties are shared by the whole JVM, so the finally below clears them and
        // later tests start without the self test.
        properties.forEach { (k, v) -> System.setProperty(k, v) }
        try {
            val host = Host(folder, false).apply { server.out = Consumer { } }
            host.start()
            // The deadline is 20 * 60_000 = 1,200,000 ms, so a self test that hangs fails here
            // instead of blocking the build.
            val end = System.currentTimeMillis() + 20 * 60_000
            // The self test stops the server when it is done; ticks pass at the server's rate, as some checks rely on it.
            while (!host.stopped() && System.currentTimeMillis() < end) {
                host.tick(1)
                Thread.sleep(50)
            }
            // A run that hit the deadline leaves the plug-in enabled, so it is stopped here.
            if (host.plugin.isEnabled) host.stop()
        } finally {
            properties.keys.forEach(System::clearProperty)
        }
        val lines = report.readLines().also { report.delete() }
        assertEquals("DONE", lines.last())
        assertTrue(lines.none { it.startsWith("FAIL") }, lines.filter { it.startsWith("FAIL") }.toString())
        // More than 150 PASS lines guards against a run that reached DONE while skipping most of
        // its checks.
        assertTrue(lines.count { it.startsWith("PASS") } > 150, "${lines.count { it.startsWith("PASS") }} checks passed")
    }
}
