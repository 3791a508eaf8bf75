/*
 * Runs two chat-output checks through the self-test hooks, where each check block returns null to
 * pass or a text describing the failure.
 */
package dev.servereditor.paper

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

/** The startup self-test for command output. */
internal class MessagesSelfTest(private val t: SelfTestHooks) {

    fun run() {
        t.check("chat lines: every Messages line (hover text too) uses only the palette and never says server-editor") {
            val samples = MessageSamples.all()
            t.detail("${samples.sumOf{it.second.size}} lines from ${samples.size} samples")
            // An empty problem list yields null, which is a pass; otherwise the problems are
            // joined with semicolons.
            MessageSamples.problems(samples).takeIf { it.isNotEmpty() }?.joinToString("; ")
        }
        t.check("chat lines: the prefix says Cube Code") {
            val head = PlainTextComponentSerializer.plainText().serialize(Messages.help().first())
            if (head.startsWith("Cube Code › ")) null else head
        }
    }
}
