/*
 * Checks how the plugin behaves with no integration plugin installed, through an anonymous
 * IntegrationChecks subclass that the outer run only forwards to. Its three checks share one fake
 * player. Each check block yields null to pass or a failure text, with all and expect combining
 * the parts. Each script loaded here is deleted and unloaded within its own check.
 */
package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.graph.IssueCode
import java.io.File

/** The integration checks, run with none of the integration plugins installed. */
internal class NoIntegrationSelfTest(plugin: ServerEditorPlugin, t: SelfTestHooks, docs: File) {

    private val checks = object : IntegrationChecks(plugin, t, docs) {

        fun run() {
            val who = fake(1, "plain")
            said(who)
            t.check("no integrations: every integration reports not installed, and the blocks that need them are still offered") {
                val hello = PaperLinkHost(plugin).hello()
                val types = hello.blocks.map { it.toString() }
                // The expected values are exact: all three integrations are false, in this order,
                // and five serialized blocks carry a quoted requires key, so adding or dropping
                // such a block changes that count.
                all(
                    expect(plugin.integrations.states().map { "${it.name}:${it.installed}:${it.ready}" },
                           listOf("PlaceholderAPI:false:false", "Vault:false:false", "WorldGuard:false:false")),
                    expect(hello.integrations.map { it.name to it.installed },
                           listOf("PlaceholderAPI" to false, "Vault" to false, "WorldGuard" to false)),
                    expect(types.count { "\"requires\"" in it }, 5),
                    expect(platform.worldGuard == null && platform.economy == null && platform.placeholders == null, true),
                )
            }
            t.check("no integrations: the Vault smoke script loads with built-in money; WorldGuard or PlaceholderAPI blocks are refused naming the plugin") {
                // Without Vault, scripts that touch money fall back to built-in money and
                // still load. Anything using WorldGuard or PlaceholderAPI is refused, with
                // an issue that names the plugin.
                install("examples/integrations", "smoke-vault")
                val money = plugin.loadOne("smoke-vault", File(scriptsDir, "smoke-vault.json").readText())
                // The file is deleted and the script unloaded right after loading, so this test
                // script does not linger into the later checks.
                File(scriptsDir, "smoke-vault.json").delete(); plugin.unloadOne("smoke-vault")
                // This is a one-element list: it holds null when smoke-vault loaded on built-in
                // money, and otherwise a failure text naming its issues.
                val report = listOf(money.ok.takeIf { !it }?.let { "smoke-vault: ${money.issues}" })
                val problems = report + listOf("smoke-wg" to "WorldGuard", "smoke-papi" to "PlaceholderAPI").map { (id, need) ->
                    install("examples/integrations", id)
                    val r = plugin.loadOne(id, File(scriptsDir, "$id.json").readText())
                    File(scriptsDir, "$id.json").delete(); plugin.unloadOne(id)
                    val msg = r.issues.firstOrNull { it.code == IssueCode.MISSING_INTEGRATION }?.message
                    // Loading counts as a failure here, and so does a refusal without a
                    // MISSING_INTEGRATION issue. Only a message containing needs, the plugin name
                    // and not installed on this server passes; for example, smoke-wg must name
                    // WorldGuard.
                    when {
                        r.ok -> "$id loaded"
                        msg == null -> "$id: ${r.issues}"
                        "needs" in msg && need in msg && "not installed on this server" in msg -> null
                        else -> "$id: $msg"
                    }
                }
                all(*problems.toTypedArray())
            }
            t.check("no integrations: %placeholders% stay exactly as typed") {
                val r = plugin.loadOne("se-no-papi", """{"format":1,"id":"se-no-papi","version":1,"triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"nopapi"}},"entry":"b"}],
                    "blocks":[{"id":"b","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"Hi %player_name% 50% off"}}}]}""")
                val run = command("nopapi", who)
                plugin.unloadOne("se-no-papi")
                // The check passes only if loading succeeded, the nopapi command ran, and the
                // player received the literal unchanged, including the bare 50% sign.
                all(if (r.ok) null else r.issues.toString(), ok(run),
                    expect(drain(who), listOf("Hi %player_name% 50% off")))
            }
        }
    }

    fun run() {
        checks.run()
    }
}
