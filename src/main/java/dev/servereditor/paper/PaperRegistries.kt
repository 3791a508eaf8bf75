package dev.servereditor.paper

import dev.servereditor.engine.RegistryCheck
import org.bukkit.Keyed
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import java.util.Locale

/** The real registry checks, backed by Bukkit's registries. */
object PaperRegistries : RegistryCheck {
	/**
	 * The keys are the engine's names. "sound" and "potion_effect" map to registries named
	 * differently.
	 */
	private val byHint: Map<String, Registry<out Keyed>> = mapOf(
		"entity_type" to Registry.ENTITY_TYPE,
		"material" to Registry.MATERIAL,
		"sound" to Registry.SOUND_EVENT,
		"particle" to Registry.PARTICLE_TYPE,
		"enchantment" to Registry.ENCHANTMENT,
		"potion_effect" to Registry.MOB_EFFECT,
		"biome" to Registry.BIOME,
	)

	/** The registries we can check against, as the engine names them. */
	val hints: List<String>
		get() = byHint.keys.toList()

	/** A registry's entries. */
	fun entries(hint: String): List<Keyed> {
		// getValue throws for an unknown hint, so only names from hints may be passed.
		return byHint.getValue(hint).toList()
	}

	override fun exists(registry: String, id: String): Boolean? {
		val r = byHint[registry] ?: return null
		// Returns null when the registry is unknown, and false when the id is malformed or absent.
		// Ids are lowercased with Locale.ROOT; one without a namespace means minecraft.
		return NamespacedKey.fromString(id.lowercase(Locale.ROOT))?.let { r.get(it) } != null
	}

}
