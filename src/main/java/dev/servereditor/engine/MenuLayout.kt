package dev.servereditor.engine

import dev.servereditor.graph.Menu
import dev.servereditor.graph.MenuItem
import dev.servereditor.graph.Placeholders
import dev.servereditor.graph.TextPart
import dev.servereditor.graph.VarScope
import dev.servereditor.graph.VariableDecl

/**
 * Menu slot layout + text rendering.
 */
object MenuLayout {
    /** The border ring slots of a `rows`-row chest (9 columns). */
    fun borderSlots(rows: Int): Set<Int> =
        (0 until rows * 9).filter { s ->
            val r = s / 9
            // With 9 columns, s / 9 is the row and s % 9 the column. For rows = 3 the ring is
            // 0..8, 18..26, 9 and 17, which is 20 slots.
            val c = s % 9
            r == 0 || r == rows - 1 || c == 0 || c == 8
        }.toSet()

    /**
     * Resolve the final slot → item map: border ring (when a border item
     * is set), then fill (empty slots), then explicit items on top.
     */
    fun layout(menu: Menu): Map<Int, MenuItem> {
        val out = sortedMapOf<Int, MenuItem>()
        val ring = borderSlots(menu.rows)
        for (s in 0 until menu.rows * 9) {
            val item = when {
                // With no border item, ring slots fall back to fill like any other slot.
                ring.contains(s) && menu.border != null -> menu.border
                else -> menu.fill
            }
            // A null fill leaves the slot absent from the map rather than mapped to nothing.
            if (item != null) out[s] = item
        }
        for (sl in menu.slots) {
            // Slots outside the chest are dropped silently. For duplicate slots the later entry
            // wins.
            if (sl.slot in 0 until menu.rows * 9) out[sl.slot] = sl.item
        }
        return out
    }

    /**
     * Resolve placeholders in a menu text value: `{name}` shows a *saved*
     * (non-local) script variable; otherwise [extra] is asked, and `{player}`
     * is the viewing player's name. Unknown or local placeholders are an
     * error. The result is converted to MiniMessage.
     */
    fun text(
        script: LoadedScript,
        menuId: String,
        s: String,
        viewer: PlayerValue,
        external: ((String) -> String?)?,
        read: (VariableDecl) -> RtValue,
        extra: (String) -> String? = { null },
        cache: HashMap<String, String> = HashMap(),
    ): String = toMiniMessage(Placeholders.parse(s).joinToString("") { part ->
        when (part) {
            is TextPart.Plain ->
                if (external == null) part.text
                else ExternalPlaceholders.resolve(part.text, external)
            is TextPart.Var -> cache.getOrPut(part.name) {
                val decl = script.vars[part.name]
                // Script variables win over built-ins, so a saved variable named money hides the
                // balance.
                val value: String = if (decl != null && decl.scope != VarScope.LOCAL) {
                    Values.display(read(decl))
                } else if (decl != null) {
                    // Local variables have no value outside a run, so they are rejected, not shown
                    // blank.
                    throw ValueException(
                        "menu '$menuId': {${part.name}} is not a saved variable of this script",
                    )
                } else {
                    // extra goes first. {player} only falls back to the viewer name when extra
                    // returns null for it.
                    extra(part.name)
                        ?: if (part.name == "player") viewer.name else null
                        ?: throw ValueException(
                            "menu '$menuId': {${part.name}} is not a saved variable of this script",
                        )
                }
                // Only substituted values are escaped; plain text keeps its markup. The cache
                // holds the escaped form.
                escapeValue(value)
            }
        }
    })

    /**
     * Render a menu into a [ShownMenu]: resolve text and append a price
     * line to the lore of any priced item ([SlotActions.priceLine]).
     *
     * `{money}` shows the viewer's balance and `{currency}` the given
     * currency label. When a viewer text uses `{money}` but no [money]
     * provider is given, it is a [ValueException], never a blank. The
     * balance is resolved at most once per render.
     */
    fun render(
        script: LoadedScript,
        menu: Menu,
        viewer: PlayerValue,
        external: ((String) -> String?)? = null,
        money: (() -> Double)? = null,
        currency: String = "coins",
        read: (VariableDecl) -> RtValue,
    ): ShownMenu {
        // One cache spans title, names and lore, so each placeholder, money included, resolves
        // once per render.
        val cache = HashMap<String, String>()
        val builtIn: (String) -> String? = { name ->
            when (name) {
                "money" -> money?.let { Values.display(NumberValue(it())) }
                    ?: throw ValueException(
                        "menu '${menu.id}': {money} cannot be shown: money is not available on this server",
                    )
                "currency" -> currency
                else -> null
            }
        }
        fun r(s: String) = text(script, menu.id, s, viewer, external, read, builtIn, cache)
        // A duplicate slot keeps its last action, as layout does.
        val actionAt = menu.slots.associate { it.slot to it.action }
        return ShownMenu(
            script = script.id,
            version = script.version,
            menu = menu.id,
            title = r(menu.title),
            rows = menu.rows,
            items = layout(menu).mapValues { (slot, item) ->
                val price = actionAt[slot]?.let { act ->
                    SlotActions.priceLine(act, currency)
                }
                ShownItem(
                    material = item.material,
                    name = item.name?.let(::r),
                    lore = item.lore.map(::r) + listOfNotNull(price?.let(::toMiniMessage)),
                    amount = item.amount,
                    glow = item.glow,
                )
            },
        )
    }
}
