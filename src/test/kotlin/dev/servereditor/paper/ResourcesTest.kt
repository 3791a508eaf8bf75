/*
 * Starts the plug-in on the in-memory server with its real plugin.yml, then checks three things:
 * every block type named by the core set and the trigger tables has a registered definition,
 * exactly 76 definitions exist, and the servereditor command requires the admin permission.
 */
package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.CORE_BLOCKS
import io.papermc.paper.plugin.configuration.PluginMeta
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.bukkit.Server
import org.bukkit.World
import org.junit.jupiter.api.Test

class ResourcesTest {
    @Test
    fun `the plug-in starts with a definition for every block it registers and declares its command`() {
        val server = Server("1.21.4", World("world"))
        val plugin = ServerEditorPlugin()
        // The plugin.yml comes from the test classpath, and the non-null assertion fails the test
        // at once if it is missing.
        val meta = PluginMeta.load(javaClass.classLoader.getResourceAsStream("plugin.yml")!!)
        plugin.init(server, meta, Files.createTempDirectory("plugins").resolve("server-editor").toFile())
        plugin.setEnabled(true)
        try {
            val types = CORE_BLOCKS.types + TRIGGERS.keys + SCHEDULED_TRIGGERS + REGION_TRIGGERS + MENU_TRIGGERS + WORLDGUARD_TRIGGERS
            // The failure message lists the types that have no definition.
            assertTrue(types.all { plugin.blocks[it] != null }, "${types.filter { plugin.blocks[it] == null }}")
            assertEquals(76, plugin.blocks.all.size)
            assertEquals("servereditor.admin", assertNotNull(plugin.getCommand("servereditor")).permission)
        } finally {
            // Disabling runs in finally so the plug-in shuts down even when an assertion fails.
            plugin.setEnabled(false)
        }
    }
}
