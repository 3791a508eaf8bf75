package dev.servereditor.engine

import dev.servereditor.graph.Trigger

/**
 * Pure subscription routing: loaded scripts -> trigger-type -> subscribers.
 * Diffs against the previous snapshot so the platform layer only registers/stops
 * listeners when the set of subscribable trigger kinds actually changes.
 */
class EventRouter(private val host: ListenerHost) {

    class Subscription(
        val script: LoadedScript,
        val trigger: Trigger,
        val filters: Map<String, RtValue>
    )

    private var byType: Map<String, List<Subscription>> = emptyMap()

    fun update(scripts: Collection<LoadedScript>) {
        /**
         * Triggers with a null entry get no subscription. getValue throws when a script has no
         * filters entry for a trigger id.
         */
        val next = scripts
            .flatMap { s ->
                s.script.triggers
                    .filter { it.entry != null }
                    .map { Subscription(s, it, s.filters.getValue(it.id)) }
            }
            .groupBy { it.trigger.type }

        (byType.keys - next.keys).forEach(host::stop)
        (next.keys - byType.keys).forEach(host::listen)
        /**
         * Replaced only after the diff, which needs the previous key set to know which types to
         * stop and which to start.
         */
        byType = next
    }

    fun subscribers(triggerType: String): List<Subscription> = byType[triggerType].orEmpty()
}
