package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.LoadResult
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.PlayerValue
import java.io.File
import java.lang.reflect.Proxy
import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.block.Block
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.event.HandlerList
import org.bukkit.event.block.BlockBreakEvent

class Round2SelfTest(
    private val plugin: ServerEditorPlugin,
    private val t: SelfTestHooks,
) {
    private var done: () -> Unit = {}
    private val tester = SelfTest.TESTER
    private val world get() = Bukkit.getWorlds().first()
    private val platform get() = plugin.platform
    private val scriptsDir = File(plugin.dataFolder, "scripts")
    private val plain = PlainTextComponentSerializer.plainText()
    private val said = platform.captured.getOrPut(tester.uuid) { mutableListOf() }
    private val bars = platform.capturedActionBars.getOrPut(tester.uuid) { mutableListOf() }
    private val base: Location get() = world.spawnLocation.clone().add(60.0, 0.0, 60.0)

    // One script with a trigger of every kind, each leading to its own log_console block.
    private val allTriggersScript = """{"format":1,"id":"r2-triggers","version":1,
        "triggers":[
          {"id":"a","type":"block_break","entry":"l1"},{"id":"b","type":"block_place","entry":"l2"},{"id":"c","type":"entity_click","entry":"l3"},
          {"id":"d","type":"player_hits_player","entry":"l4"},{"id":"e","type":"player_steps_on","entry":"l5"},
          {"id":"f","type":"player_enters_region","inputs":{"region":{"literal":"arena"}},"entry":"l6"},
          {"id":"g","type":"player_leaves_region","inputs":{"region":{"literal":"arena"}},"entry":"l7"}],
        "blocks":[${(1..7).joinToString(",") { "{\"id\":\"l$it\",\"type\":\"log_console\",\"inputs\":{\"message\":{\"literal\":\"r2\"}}}" }}]}"""

    private fun expect(actual: Any?, expected: Any?) =
        if (actual == expected) null else "expected $expected, got $actual"

    private fun all(vararg problems: String?): String? =
        problems.filterNotNull().joinToString("; ").ifEmpty { null }

    private fun reload(): List<LoadResult> = plugin.reloadScripts(Bukkit.getConsoleSender()).first
    private fun write(id: String, text: String) = File(scriptsDir, "$id.json").writeText(text)

    private fun said(): List<String> = said.toList().also { said.clear() }
    private fun bars(): List<String> = bars.toList().also { bars.clear() }
    private fun at(l: Location) = LocationValue(l.world!!.name, l.x, l.y, l.z, l.yaw, l.pitch)

    private fun fake(n: Int, name: String = "fake$n"): PlayerValue {
        val uuid = UUID.fromString("5e1f7e57-0000-4000-8000-0000000004%02d".format(n))
        return PlayerValue(uuid, name)
    }

    private fun ours(list: HandlerList) = list.registeredListeners.filter { it.plugin === plugin }

    // Keeps only our listeners that are PaperListenerHost instances.
    private fun triggerListeners(list: HandlerList) =
        ours(list).filter { it.listener.javaClass.name.contains("PaperListenerHost") }

    /** Built reflectively through the Block/Player constructor, with a null player. */
    private fun breakEvent(block: Block): BlockBreakEvent =
        BlockBreakEvent::class.java
            .getConstructor(Block::class.java, Player::class.java)
            .newInstance(block, null as Player?)

    private fun capture(): Pair<CommandSender, MutableList<String>> {
        val lines = mutableListOf<String>()
        val sender = Proxy.newProxyInstance(
            CommandSender::class.java.classLoader, arrayOf(CommandSender::class.java),
        ) { _, m, args ->
            if (m.name == "sendMessage" && !args.isNullOrEmpty()) {
                val parts = args.flatMap { a -> if (a is Array<*>) a.toList() else listOf(a) }
                lines += parts.mapNotNull { a ->
                    when (a) {
                        is Component -> plain.serialize(a)
                        is String -> a
                        else -> null
                    }
                }.joinToString("")
                null
            } else when {
                m.name in setOf("hasPermission", "isOp", "isPermissionSet") -> true
                m.name == "getName" -> "test sender"
                m.returnType == Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        } as CommandSender
        return sender to lines
    }

    // ---------------------------------------------------------------- entry

    fun run(whenDone: () -> Unit) {
        done = whenDone
        when (t.phase) { 1 -> phase1() else -> phase2() }
    }

    private fun phase1() {
        api()
        regionsAndScripts()
    }

}
