/*
 * Carries one fired trigger: the values it provides, a world name, an optional EventHandle and
 * callbacks. Only matches must be given; every other callback defaults to doing nothing, and
 * access defaults to true.
 */
package dev.servereditor.paper

import dev.servereditor.engine.EventHandle
import dev.servereditor.engine.RtValue

class Fired(
    val provided: Map<String, RtValue>,
    val world: String?,
    val consume: () -> Unit = {},
    val access: (Map<String, RtValue>) -> Boolean = { true },
    val denied: () -> Unit = {},
    val off: (List<String>) -> Unit = {},
    val event: EventHandle? = null,
    val matches: (Map<String, RtValue>) -> Boolean,
)
