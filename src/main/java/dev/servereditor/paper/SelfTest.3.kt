package dev.servereditor.paper

import java.io.File

import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

class SelfTest(private val handler: Handler?) : SelfTestHooks {

    private class Result {
        val name: String
        val error: String?

        constructor(name: String, error: String?) {
            this.name = name
            this.error = error
        }

        constructor(name: String, exception: Exception) {
            val cause = generateSequence<Throwable>(exception) { it.cause }.last()
            this.name = name
            error = cause::class.java.simpleName + ": " + cause.message
        }
    }

    private val plugin: Plugin? = null
    private val docsDir: File? = System.getProperty("servereditor.selftest.docs")?.let { File(it) }
    private val fixturesDir = File(System.getProperty("servereditor.fixturesDir"))
    private val updateRegistries = System.getProperty("servereditor.updateRegistries") == "true"
    private val results = mutableListOf<Result>()

    override var detail: String = ""
        private set

    private fun registryChecks() {
        val version = Bukkit.getMinecraftVersion()
        val dumps = PaperRegistries.hints.associateWith { RegistryDump.dump(it) }
        for ((hint, entries) in dumps) {
            check("registry dump: $hint.json is " + if (updateRegistries) "written" else "up to date with the server") {
                val file = RegistryDump.file(docsDir ?: return@check "servereditor.selftest.docs is not set", version, hint)
                val short = "docs/registries/$version/$hint.json"
                detail = "$short: ${entries.size} values" +
                    if (hint == "material") ", ${entries.count { it.item }} items" else ""
                when {
                    entries.isEmpty() -> "$hint dumped no values"
                    updateRegistries -> {
                        file.parentFile.mkdirs()
                        file.writeText(RegistryDump.render(hint, version, entries))
                        null
                    }
                    else -> RegistryDump.staleReason(file, hint, version, entries)?.let {
                        "$short is stale: run ./gradlew serverTest -PupdateRegistries ($it)"
                    }
                }
            }
        }
        check("registry dump: every dumped id is accepted by the plugin's registry check") {
            val rejected = dumps.flatMap { (hint, entries) ->
                entries.filter { PaperRegistries.exists(hint, it.id) != true }.map { "$hint:${it.id}" }
            }
            detail = dumps.entries.joinToString { "${it.key} ${it.value.size}" }
            rejected.take(5).joinToString().takeIf { it.isNotEmpty() }
                ?.let { "rejected: $it (${rejected.size} in all)" }
        }
        check("registry dump: names are English words, not translation keys") {
            // Spot checks from distinct registries, plus a structural rule for everything else.
            val samples = mapOf(
                "entity_type" to ("COW" to "Cow"),
                "material" to ("RED_CONCRETE" to "Red Concrete"),
            )
            val sound = dumps["sound"].orEmpty().firstOrNull { it.id == "entity.cow.ambient" }
            detail = "sample names: " +
                (samples.map { (hint, p) -> "${p.first} = ${dumps[hint]?.firstOrNull { it.id == p.first }?.name}" } +
                    listOf("BLAZE_ROD = ${dumps["material"]?.firstOrNull { it.id == "BLAZE_ROD" }?.name}"))
                    .joinToString("; ")
            all(
                *samples.map { (hint, p) -> expect(dumps[hint]?.firstOrNull { it.id == p.first }?.name, p.second) }.toTypedArray(),
                expect(dumps["material"]?.firstOrNull { it.id == "BLAZE_ROD" }?.name, "Blaze Rod"),
                expect(sound?.name, "Entity Cow Ambient"),
                dumps.values.flatten().firstOrNull { '.' in it.name || it.name.first().isLowerCase() }
                    ?.let { "looks like a key: $it" },
            )
        }
    }
}
