package dev.servereditor.graph

import java.math.BigDecimal
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Checks a [Script] against a [BlockRegistry] for one target server version.
 * Returns all problems found in one pass, errors and warnings alike.
 */
class Validator(
    private val registry: BlockRegistry,
    private val target: ServerVersion,
    /** This server's explosion power limit; a larger create_explosion power is warned about. */
    private val explosionMaxPower: Double = DEFAULT_EXPLOSION_MAX_POWER,
) {
    /**
     * Each call runs a new Pass, so no state carries over from one script to the next.
     */
    fun validate(script: Script): List<Issue> = Pass(script).run()
    fun errors(script: Script): List<Issue> =
        validate(script).filter { it.severity == Severity.ERROR }

    /** A trigger or block, as the checks see it. */
    private class Node(
        val id: String,
        val type: String,
        val inputs: Map<String, Value>,
        val next: String?,
        val slots: Map<String, String?>,
        val isTrigger: Boolean,
    )

    /**
     * Why an edge exists. An input edge must reach a value block, the others a
     * statement block.
     */
    private enum class EdgeKind { NEXT, SLOT, INPUT }

    private class Edge(
        val from: String?,
        val to: String,
        val kind: EdgeKind,
        val input: String? = null,
        val slot: String? = null,
    )

    /** One run of the checks over one script; the state the rules share. */
    private inner class Pass(val s: Script) {
        /**
         * Issues are appended in check order; later checks read them so the same input is not
         * reported twice.
         */
        val issues = mutableListOf<Issue>()
        val nodes = LinkedHashMap<String, Node>()
        val defs = HashMap<String, BlockDef>()
        /**
         * Holds every block checked by a walk or through an input; whatever is missing at the end
         * is warned about as unreachable.
         */
        val reached = HashSet<String>()
        /**
         * associateBy keeps the last declaration of a repeated name; checkHeader reports the
         * repeat itself.
         */
        val vars = s.variables.associateBy { it.name }

        /** The walk is inside If interrupted, where nothing may pause. */
        var inInterrupt = false

        /** The When… block the walk is currently under. */
        var trigger: BlockDef? = null

        /** True once the walk is past a pause in the running script. */
        var late = false

        /** True inside a deferred slot: it does not feed the next block's lateness. */
        var inDeferred = false

        /** True if the running script has already canceled that event. */
        var canceledBefore = false

        /** This script's menus by id. */
        val menus = s.menus.associateBy { it.id }

        fun err(code: IssueCode, msg: String, id: String? = null, input: String? = null, slot: String? = null) {
            issues += Issue(Severity.ERROR, code, msg, id, input, slot)
        }

        fun warn(code: IssueCode, msg: String, id: String? = null, input: String? = null) {
            issues += Issue(Severity.WARNING, code, msg, id, input)
        }

        fun run(): List<Issue> {
            checkHeader()
            checkMenus()

            // Build the node table. Triggers share one id space with the rest.
            for (t in s.triggers) add(
                Node(
                    id = t.id, type = t.type, next = t.entry, inputs = t.inputs,
                    slots = emptyMap(), isTrigger = true,
                )
            )
            for (b in s.blocks) add(
                Node(
                    id = b.id, type = b.type, inputs = b.inputs, slots = b.slots,
                    next = b.next, isTrigger = false,
                )
            )

            // Resolve every type first: the edge rules need the kind of each
            // edge's target.
            for (n in nodes.values) checkType(n)

            // If interrupted becomes one more SLOT edge with no source, so it gets the same
            // dangling, kind and sharing checks as a slot.
            val edges = nodes.values.flatMap { edges(it) } +
                (s.ifInterrupted?.let { listOf(Edge(null, it, EdgeKind.SLOT, null, "ifInterrupted")) }
                    ?: emptyList())
            checkEdges(edges)

            for (t in s.triggers) if (t.id in nodes) walkChain(t.id, emptyMap())

            // Command names are unique among this script's commands.
            checkCommands()

            // If interrupted is walked on its own, with only the values every
            // trigger provides alike.
            val ifInterruptedScope = interruptScope()
            // Clears the timing state the last trigger walk left. With trigger null, blocks that
            // act on the event report that they cannot run here, and checkBlockOverwritten does
            // nothing.
            inInterrupt = true
            trigger = null
            late = false
            inDeferred = false
            // A null start walks nothing. A null scope, from a trigger of unknown type, turns off
            // the provided-value and placeholder name checks for this walk.
            walkChain(s.ifInterrupted, ifInterruptedScope)

            // Blocks no walk reached never run.
            for (id in nodes.keys.filter { it !in reached }) warn(
                IssueCode.UNREACHABLE,
                "block '$id' is not under a “When…” block, so it never runs and was not checked", id,
            )
            return issues
        }

        fun add(n: Node) {
            // A node with a bad id is still added, so its other checks run.
            if (!ID.matches(n.id)) err(IssueCode.BAD_ID, "id '${n.id}' must match ${ID.pattern}", n.id)
            // On a duplicate the first node with that id is kept; the later one's edges and inputs
            // are never checked.
            if (nodes.putIfAbsent(n.id, n) != null) {
                err(IssueCode.DUPLICATE_ID, "id '${n.id}' is used more than once", n.id)
            }
        }

        fun checkHeader() {
            if (!SCRIPT_ID.matches(s.id)) {
                err(IssueCode.BAD_ID, "script id '${s.id}' must match ${SCRIPT_ID.pattern}")
            }
            // renamedFrom is optional; when given, it must be a valid script id other than this
            // one.
            s.renamedFrom?.let { old ->
                if (!SCRIPT_ID.matches(old)) err(
                    IssueCode.BAD_ID,
                    "renamedFrom '$old' is not a script id (it must match ${SCRIPT_ID.pattern})",
                )
                else if (old == s.id) err(
                    IssueCode.BAD_ID,
                    "renamedFrom is the script's own id '$old'; leave it out",
                )
            }
            if (s.version < 1) err(IssueCode.BAD_VERSION, "version must be 1 or higher, got ${s.version}")
            if (s.id == BOARD_SCRIPT_ID) {
                // The editor keeps this id for its script board, which holds
                // nothing runnable.
                if (s.triggers.isNotEmpty() || s.blocks.isNotEmpty() ||
                    s.variables.isNotEmpty() || s.menus.isNotEmpty() ||
                    s.ifInterrupted != null
                ) err(
                    IssueCode.BAD_ID,
                    "the script id '$BOARD_SCRIPT_ID' is kept for the editor's script board, " +
                        "which has no triggers, blocks, variables or menus; give this script " +
                        "another id",
                )
            } else if (s.triggers.isEmpty()) {
                warn(IssueCode.NO_TRIGGER, "this script has no “When…” block, so it never runs")
            }
            val names = HashSet<String>()
            for (v in s.variables) {
                if (!names.add(v.name)) err(
                    IssueCode.DUPLICATE_VARIABLE, "variable '${v.name}' is declared more than once",
                )
                // Checked with startsWith, so the prefix on its own is refused as well.
                if (v.name.startsWith(RESERVED_VARIABLE_PREFIX)) err(
                    IssueCode.BAD_ID,
                    "variable '${v.name}': names starting with '" +
                        "$RESERVED_VARIABLE_PREFIX' are kept for the plugin itself (money); " +
                        "pick another name",
                )
                if (v.scope != VarScope.LOCAL &&
                    (v.type.base == ValueType.PLAYER || v.type.base == ValueType.ENTITY)
                ) err(
                    IssueCode.UNSAVEABLE_TYPE,
                    "saved variable '${v.name}' cannot hold a ${v.type}; use local scope",
                )
                // A variable's type is the plain kind, never 'variable' itself.
                if (v.type.base == ValueType.VARIABLE) err(
                    IssueCode.BAD_VALUE, "variable '${v.name}' has invalid type 'variable'",
                )
                // A default must be a legal literal for the declared type.
                v.default?.let { d ->
                    literalError(d, v.type, null)?.let { msg ->
                        err(IssueCode.INVALID_LITERAL, "default of variable '${v.name}': $msg")
                    }
                }
            }
        }

        /**
         * The values every trigger provides with the same type, or null if a
         * trigger's values are unknown.
         */
        fun interruptScope(): Map<String, TypeRef>? {
            // The return inside map leaves interruptScope itself: one trigger of unknown type
            // makes the whole scope unknown.
            val scopes = s.triggers.map { t ->
                val def = defs[t.id] ?: return null
                def.provides.associate { it.name to it.type }
            }
            // With no triggers the scope is known and empty, so every provided name under If
            // interrupted is reported.
            if (scopes.isEmpty()) return emptyMap()
            // A name stays only if every trigger provides it with an equal TypeRef. For example,
            // triggers providing {player, block} and {player}, with player the same type in both,
            // leave {player}.
            return scopes.first().filter { (k, v) -> scopes.all { it[k] == v } }
        }

        /** A node whose type the registry cannot answer is reported and left untyped. */
        fun checkType(n: Node) {
            val def = registry[n.type]
            if (def == null) {
                err(IssueCode.UNKNOWN_BLOCK_TYPE, "unknown block type '${n.type}'", n.id); return
            }
            // Stored even when the kind is wrong, so the later checks still know its inputs and
            // slots.
            defs[n.id] = def
            if (n.isTrigger != (def.kind == BlockKind.TRIGGER)) err(
                IssueCode.WRONG_KIND,
                if (n.isTrigger) "'${n.type}' is not a trigger; list it under blocks"
                else "'${n.type}' is a trigger; list it under triggers",
                n.id,
            )
            def.minVersion?.takeIf { it > target }?.let {
                err(
                    IssueCode.REQUIRES_NEWER_SERVER,
                    "'${n.type}' needs Minecraft $it or newer; target is $target",
                    n.id,
                )
            }
        }

        /** Every edge a node has: its next link, its slots and every block value it reads. */
        fun edges(n: Node): List<Edge> {
            val out = mutableListOf<Edge>()
            n.next?.let { out += Edge(n.id, it, EdgeKind.NEXT) }
            // An empty slot is stored as null and gives no edge.
            for ((slotKey, target) in n.slots) if (target != null) out += Edge(n.id, target, EdgeKind.SLOT, null, slotKey)
            // A variable's player may itself read a block, or be a per-player variable with its
            // own player, so the refs are gathered recursively.
            for ((inputKey, value) in n.inputs) for (target in blockRefs(value)) {
                out += Edge(n.id, target, EdgeKind.INPUT, inputKey, null)
            }
            return out
        }

        /** The blocks a value reads: its own, and those its variable's player reads. */
        fun blockRefs(v: Value): List<String> =
            listOfNotNull(v.block) + (v.variable?.player?.let(::blockRefs) ?: emptyList())

        fun checkEdges(all: List<Edge>) {
            // Each block may hang under only one parent.
            val incoming = HashMap<String, Int>()
            val neighbors = HashMap<String, MutableList<Edge>>()
            for (e in all) {
                val where = e.input?.let { " (input '$it')" }
                    ?: e.slot?.let { " (slot '$it')" } ?: ""
                if (e.to !in nodes) {
                    err(IssueCode.DANGLING_REF, "${e.from ?: "script"}$where references missing block '${e.to}'", e.from, e.input, e.slot)
                    continue
                }
                // Only edges to existing blocks are counted. The If interrupted edge counts too,
                // so a block that is both in a chain and under If interrupted is reported as
                // shared.
                incoming.merge(e.to, 1, SumCounts)
                e.from?.let { neighbors.getOrPut(it) { mutableListOf() } += e }
                // A target of unknown type was reported by checkType; its kind is not checked.
                val def = defs[e.to] ?: continue
                val kind = def.kind
                if (e.kind == EdgeKind.INPUT) {
                    if (kind != BlockKind.VALUE) err(
                        IssueCode.NOT_A_VALUE_BLOCK,
                        "'${e.to}' is not a value block, so it has no output to use",
                        e.from, e.input,
                    )
                } else {
                    if (kind != BlockKind.STATEMENT) err(
                        IssueCode.NOT_A_STATEMENT,
                        "'${e.to}' is not a statement block, so it cannot go in a chain",
                        e.from, slot = e.slot,
                    )
                }
            }
            for ((id, n) in incoming.filterValues { it > 1 }) err(
                IssueCode.SHARED_BLOCK,
                "block '$id' is referenced $n times; every block may have only one parent", id,
            )
            findCycles(neighbors)
        }

        fun findCycles(adj: Map<String, List<Edge>>) {
            // The walk keeps its own path stack, so a long chain does not deepen the call stack.
            val state = HashMap<String, Int>() // absent = new, 1 = on the walk, 2 = done
            // Every node serves as a root, so cycles that no trigger reaches are found too.
            for (root in nodes.keys) {
                if (root in state) continue
                state[root] = 1
                val path = ArrayDeque<Pair<String, Iterator<Edge>>>()
                path.addLast(root to (adj[root] ?: emptyList()).iterator())
                while (path.isNotEmpty()) {
                    val top = path.last()
                    val child = if (top.second.hasNext()) top.second.next() else null
                    if (child == null) {
                        state[top.first] = 2
                        path.removeLast()
                        continue
                    }
                    // A target still on the path closes a cycle. A finished target (2) was already
                    // searched from, so it is passed over without a report.
                    when (state[child.to]) {
                        1 -> err(
                            IssueCode.CYCLE,
                            "'${top.first}' leads back to '${child.to}', forming a cycle",
                            top.first, child.input, child.slot,
                        )

                        null -> {
                            state[child.to] = 1
                            path.addLast(child.to to (adj[child.to] ?: emptyList()).iterator())
                        }
                    }
                }
            }
        }

        /**
         * Walk one chain from [start], checking every node on it. A trigger on
         * the chain resets the timing state and sets the scope its values give.
         */
        fun walkChain(start: String?, scope: Map<String, TypeRef>?) {
            var id = start
            var sc = scope
            while (id != null) {
                val n = nodes[id] ?: return // dangling, already reported
                // reached is shared by every walk and by value-block visits, so this also ends a
                // looped chain and keeps a block from being checked twice.
                if (!reached.add(id)) return // shared or looped, already reported
                if (n.isTrigger) {
                    // A trigger starts a fresh run, so its timing flags are reset.
                    trigger = defs[n.id]
                    late = false
                    inDeferred = false
                    canceledBefore = false
                }
                visit(n, sc)
                // After the trigger, the chain sees the values it provides. An unknown trigger
                // type gives a null scope, which turns off the name checks below it.
                if (n.isTrigger) sc = defs[n.id]?.provides?.associate { it.name to it.type }
                id = n.next
            }
        }

        fun visit(n: Node, scope: Map<String, TypeRef>?) {
            val def = defs[n.id] ?: return // unknown, already reported
            if (def.pauses && inInterrupt) err(
                IssueCode.WAIT_IN_IF_INTERRUPTED,
                "'${n.type}' pauses the run, and If interrupted must finish at once", n.id,
            )
            if (n.type == "wait") checkWaitLength(n)
            if (n.type == "create_explosion") checkExplosionPower(n)
            // Blocks that act on the triggering event.
            if (def.immediate) checkEventTiming(n, def)
            // Only a cancel on the main part, before any pause, counts.
            if (n.type == "cancel_event" && !inInterrupt && !inDeferred && !late) {
                canceledBefore = true
            }
            if (n.type == "change_variable") checkAddsToItself(n)
            if (n.type == "set_block") checkBlockOverwritten(n)

            for (key in n.inputs.keys) if (def.inputs.none { it.key == key }) {
                err(IssueCode.UNKNOWN_INPUT, "'${n.type}' has no input '$key'", n.id, key)
            }
            for (inp in def.inputs) {
                val v = n.inputs[inp.key]
                if (v == null) {
                    // An input with a default may be left out even when it is required.
                    if (inp.required && inp.default == null) err(
                        IssueCode.MISSING_INPUT, "missing required input '${inp.key}'", n.id, inp.key,
                    )
                    continue
                }
                // An input may take its type from the variable named in another input.
                val from = inp.typeFromInput
                // The type comes from the declared variable named in the other input. If that
                // input is not a variable, or names an undeclared one, wanted is null and no type
                // is checked.
                val wanted = if (from != null) n.inputs[from]?.variable?.name?.let { vars[it]?.type }
                else inp.type
                // checkValue runs before checkMenuName, which skips an input the literal check
                // already reported as INVALID_LITERAL.
                checkValue(n, inp.key, v, wanted, scope, inp)
                inp.namesVariable?.let { req ->
                    checkNamedVariable(n, inp.key, v, req)
                }
                // A name that names a menu must be one of this script's menus.
                if (inp.namesMenu) checkMenuName(n, inp.key, v)
                // A slot must exist inside the menu named by another input.
                inp.slotOfMenu?.let { k ->
                    checkMenuSlot(n, inp.key, v, k)
                }
            }
            // Runs after the input loop, because it skips the slots input when that loop has
            // already reported an issue on it.
            if (n.isTrigger && n.type == MENU_CLICK) checkMenuSlots(n)

            for (key in n.slots.keys) if (def.slots.none { it.key == key }) {
                err(IssueCode.UNKNOWN_SLOT, "'${n.type}' has no slot '$key'", n.id, slot = key)
            }
            // Each slot body is walked with the timing state this node was
            // reached with; deferred bodies do not make what follows late.
            val carried = late
            val deferredAlready = inDeferred
            var after = carried
            for (slot in def.slots) {
                val later = slot.mode == SlotMode.DEFERRED
                inDeferred = deferredAlready || later
                // A loop body that pauses anywhere is late from its second pass on.
                late = carried || (!later && n.type in LOOPS && chainPauses(n.slots[slot.key]))
                // A slot body sees the outer scope plus what the slot provides; an unknown scope
                // stays unknown.
                walkChain(
                    n.slots[slot.key],
                    scope?.let { it + slot.provides.associate { p -> p.name to p.type } },
                )
                if (!later) after = after || late
            }
            // The next block is late if any non-deferred slot body paused or this block pauses
            // itself; a deferred body never makes it late.
            late = after || def.pauses
            // Restored so a deferred slot's flag does not leak to the next block in the chain.
            inDeferred = deferredAlready

            if (def.kind == BlockKind.VALUE && n.next != null) err(
                IssueCode.UNEXPECTED_NEXT, "value block '${n.id}' cannot have a next block", n.id,
            )
        }

        /** Check one input value against the type the input expects. */
        fun checkValue(
            n: Node,
            key: String,
            v: Value,
            expected: TypeRef?,
            scope: Map<String, TypeRef>?,
            inp: InputDef?,
        ) {
            // listOfNotNull counts the fields that are set. Zero fails, and so do two or more: a
            // literal plus a variable gives 2.
            val set = listOfNotNull(v.literal, v.block, v.provided, v.variable).size
            if (set != 1) {
                err(
                    IssueCode.BAD_VALUE,
                    "input must have exactly one of literal, block, provided, variable (has $set)",
                    n.id, key,
                )
                return
            }
            // Any non-literal on a trigger stops here, with no type check.
            if (n.isTrigger && v.literal == null) {
                err(IssueCode.TRIGGER_INPUT_NOT_LITERAL, "trigger inputs must be literals", n.id, key)
                return
            }
            val given: TypeRef? = when {
                v.literal != null -> {
                    checkLiteral(n, key, v.literal, expected, inp, scope); null
                }

                v.block != null -> {
                    val id = v.block
                    // A wired value block is visited once, with this scope.
                    if (id in nodes && reached.add(id)) visit(nodes.getValue(id), scope)
                    defs[id]?.takeIf { it.kind == BlockKind.VALUE }?.output
                }

                // A name with no provider is an error, never a guessed fallback.
                v.provided != null -> when {
                    // With the scope unknown, given stays null and no type is checked.
                    scope == null -> null // scope unknown
                    else -> scope[v.provided].also {
                        if (it == null) err(
                            IssueCode.UNKNOWN_PROVIDED,
                            "nothing named '${v.provided}' is available here; available: ${scope.keys.sorted()}",
                            n.id, key,
                        )
                    }
                }

                else -> checkVarRef(n, key, v.variable!!, scope)?.let { decl ->
                    // A variable yields its stored value, except where the input
                    // expects a variable reference: there the variable's type is
                    // checked against the one the input wants.
                    if (expected?.base != ValueType.VARIABLE) decl.type
                    else {
                        inp?.variableType?.let { wanted ->
                            if (!wanted.accepts(decl.type)) err(
                                IssueCode.TYPE_MISMATCH,
                                "needs a $wanted variable, but '${decl.name}' is ${decl.type}",
                                n.id, key,
                            )
                        }
                        expected
                    }
                }
            }
            // A literal leaves given null, since checkLiteral has already checked it.
            given?.let {
                if (expected != null && !expected.accepts(it)) err(
                    IssueCode.TYPE_MISMATCH, "input expects $expected but gets $it", n.id, key,
                )
            }
        }

        /** Two command triggers in one script may not share a name. */
        fun checkCommands() {
            val seen = HashMap<String, String>() // name -> first trigger id
            for (t in s.triggers) {
                if (t.type != COMMAND) continue
                val name = commandName(t) ?: continue
                // The name is already an error of this trigger; don't report it twice.
                if (issues.any { it.blockId == t.id && it.input == "name" && it.code == IssueCode.INVALID_LITERAL }) continue
                val first = seen.putIfAbsent(name, t.id)
                if (first != null) err(
                    IssueCode.COMMAND_CONFLICT,
                    "/$name is already the command of trigger '$first' in this script", t.id, "name",
                )
            }
        }

        /**
         * An input that is the name of a variable must name one the script
         * declared, of the scope and type the block needs.
         */
        fun checkNamedVariable(n: Node, key: String, v: Value, req: NamesVariable) {
            val name = (v.literal as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return
            val decl = vars[name]
            if (decl == null) {
                err(IssueCode.UNKNOWN_VARIABLE, "variable '$name' is not declared in this script", n.id, key)
                return
            }
            if ((req.scope != null && decl.scope != req.scope) ||
                (req.type != null && !req.type.accepts(decl.type))
            ) {
                val want = listOfNotNull(req.scope?.let(::scopeWord), req.type).joinToString(" ")
                err(
                    IssueCode.TYPE_MISMATCH,
                    "needs a $want variable, but '$name' is a ${scopeWord(decl.scope)} ${decl.type} variable",
                    n.id, key,
                )
            }
        }

        /** Check the script's menu definitions: ids, rows, slots, items, texts and actions. */
        fun checkMenus() {
            val seen = HashSet<String>()
            for (m in s.menus) {
                val at = "menu '${m.id}'"
                if (!MENU_ID.matches(m.id)) err(
                    IssueCode.BAD_MENU, "$at: the id may only use a-z 0-9 _ - and be 1 to 32 characters",
                )
                // A duplicate is still checked. The menus map keeps the last definition of each
                // id, so lookups by id use that one.
                if (!seen.add(m.id)) err(IssueCode.BAD_MENU, "$at is defined more than once")
                // A menu whose rows are outside 1 to 6 has no slot range, so its slots, items and
                // texts are not checked. The menu slot checks on blocks skip it too.
                if (m.rows !in 1..6) {
                    err(IssueCode.BAD_MENU, "$at must have 1 to 6 rows, not ${m.rows}")
                    continue
                }
                menuText(at, "title", m.title)
                // Nine slots per row: 3 rows give slots 0 to 26.
                val cells = m.rows * 9
                val taken = HashSet<Int>()
                for (slot in m.slots) {
                    val where = "$at slot ${slot.slot}"
                    if (slot.slot !in 0 until cells) err(
                        IssueCode.BAD_MENU,
                        "$where is outside the menu: a ${rowsWord(m.rows)} menu has slots 0 to ${cells - 1}",
                    )
                    // A slot holds one item only.
                    if (!taken.add(slot.slot)) err(IssueCode.BAD_MENU, "$where has more than one item")
                    menuItem(where, slot.item)
                    slot.action?.let { act -> checkAction(m, where, act, slot.item) }
                }
                m.fill?.let { menuItem("$at fill", it) }
                m.border?.let { menuItem("$at border", it) }
            }
        }

        /** Check one item shown in a menu. */
        fun menuItem(at: String, item: MenuItem) {
            if (item.material.isBlank()) err(IssueCode.BAD_MENU, "$at: pick an item")
            if (item.amount !in 1..64) err(
                IssueCode.BAD_MENU, "$at: the amount must be 1 to 64, not ${item.amount}",
            )
            item.name?.let { menuText(at, "name", it) }
            for (line in item.lore) menuText(at, "lore", line)
        }

        /**
         * A menu text's placeholders must name saved variables of this script,
         * {player}, a built-in placeholder or one of [allowed].
         */
        fun menuText(at: String, what: String, text: String, allowed: Set<String> = emptySet()) {
            // A text that fails to parse gives one error with the parser's message, and its
            // placeholders are not checked.
            val names = try {
                Placeholders.parse(text)
            } catch (e: IllegalArgumentException) {
                err(IssueCode.BAD_MENU, "$at $what: ${e.message}")
                return
            }.filterIsInstance<TextPart.Var>().map { it.name }.distinct()
            for (name in names) {
                val decl = vars[name]
                if (decl == null) {
                    // {player} and the built-in placeholders need no declared variable.
                    if (name == "player" || name in BUILT_IN_PLACEHOLDERS || name in allowed) continue
                    err(
                        IssueCode.UNKNOWN_VARIABLE,
                        "$at $what: placeholder {$name}: no saved variable named '$name' " +
                            "(a menu can show saved variables and {player})",
                    )
                } else if (decl.scope == VarScope.LOCAL) err(
                    IssueCode.UNKNOWN_VARIABLE,
                    "$at $what: placeholder {$name}: '$name' is a local variable, " +
                        "and menus can only show saved variables (per-player or global)",
                )
            }
        }

        /** Check one slot's click action. */
        fun checkAction(m: Menu, at: String, action: SlotAction, shown: MenuItem) {
            // FIELDS maps each known action type to the fields it may set. An unknown type ends
            // the action checks here.
            val allowed = SlotAction.FIELDS[action.type]
            if (allowed == null) {
                err(
                    IssueCode.BAD_MENU,
                    "$at: unknown action '${action.type}' (one of ${SlotAction.TYPES.joinToString()})",
                )
                return
            }
            // Fields this action type does not take.
            for (field in (action.setFields() - allowed).sorted()) err(
                IssueCode.BAD_MENU, "$at: a ${action.type} action has no '$field'",
            )
            // A buy, sell or give needs an item: its own or the one shown.
            if (action.type in setOf("buy", "sell", "give")) {
                // The given item is first checked as an item literal. Amount and material then get
                // the menu's tighter rules, so an amount of 1.5 or 65 is refused.
                action.item?.let { item ->
                    literalError(item, TypeRef(ValueType.ITEM), null)?.let {
                        err(IssueCode.BAD_MENU, "$at: the action's item: $it")
                    }
                    val n = (item["amount"] as? JsonPrimitive)?.doubleOrNull
                    // n != floor(n) rejects fractions. An amount that is left out is not checked.
                    if (n != null && (n < 1 || n > 64 || n != floor(n))) err(
                        IssueCode.BAD_MENU, "$at: the action's item amount must be a whole number from 1 to 64",
                    )
                    // A missing material gives null content, which counts as blank.
                    if ((item["material"] as? JsonPrimitive)?.content.isNullOrBlank()) err(
                        IssueCode.BAD_MENU, "$at: the action's item needs a material",
                    )
                }
                // The action's own item may be left out only when the shown item has a material.
                if (action.item == null && shown.material.isBlank()) err(
                    IssueCode.BAD_MENU, "$at: the action needs an item",
                )
            }
            // A price or payout must be given and lie within 0 to MONEY_MAX.
            fun money(v: Double?, what: String) {
                if (v == null) err(IssueCode.BAD_MENU, "$at: a ${action.type} action needs a $what")
                else if (!(v >= 0) || !(v <= MONEY_MAX)) err(IssueCode.BAD_MENU, "$at: the $what must be 0 to 1000000000000")
            }
            when (action.type) {
                "buy" -> {
                    money(action.price, "price")
                }

                "sell" -> {
                    money(action.payout, "payout")
                }

                "command" -> {
                    // Trimmed, without a leading slash.
                    val command = action.command?.trim()?.removePrefix("/")?.trim()
                    when {
                        command.isNullOrEmpty() -> err(IssueCode.BAD_MENU, "$at: a command action needs the command to run")
                        command.length > 256 -> err(IssueCode.BAD_MENU, "$at: the command can be at most 256 characters")
                    }
                }

                "open_menu" -> {
                    // The menu to open must be one of this script's menus.
                    val target = action.menu
                    when {
                        target.isNullOrEmpty() -> err(IssueCode.BAD_MENU, "$at: an open_menu action needs the menu to open")
                        target !in menus -> err(IssueCode.UNKNOWN_MENU, "$at: there is no menu '$target' in this script to open")
                    }
                }
            }
            // The messages may also use the names an action message provides.
            action.message?.let { menuText(at, "message", it, SlotAction.MESSAGE_NAMES) }
            action.refusedMessage?.let { menuText(at, "refused message", it, SlotAction.MESSAGE_NAMES) }
        }

        /** A menu_click trigger's Slots list must parse and fit the menu it names. */
        fun checkMenuSlots(n: Node) {
            // Only a string literal is parsed; other values are left to the literal check.
            val raw = n.inputs["slots"]?.literal as? JsonPrimitive ?: return
            if (!raw.isString) return
            // Already an error of this input: don't stack another on it.
            if (issues.any { it.blockId == n.id && it.input == "slots" }) return
            // When both the older single slot input and slots are set, only this error is given.
            if (n.inputs["slot"] != null) {
                err(
                    IssueCode.INVALID_LITERAL,
                    "use Slots only: the older One slot is set too; empty it",
                    n.id,
                    "slots",
                )
                return
            }
            val slots = try {
                SlotList.parse(raw.content)
            } catch (e: IllegalArgumentException) {
                err(IssueCode.INVALID_LITERAL, "slots '${raw.content}': ${e.message}", n.id, "slots")
                return
            }
            val binding = n.inputs["menu"]?.literal as? JsonPrimitive
            if (binding != null && binding.isString) {
                menus[binding.content]?.takeIf { it.rows in 1..6 }?.let { menu ->
                    val capacity = menu.rows * 9
                    // Only the first slot past the end is reported. With 2 rows the capacity is
                    // 18, so slots 18 and up fail.
                    slots.firstOrNull { it >= capacity }?.let { outside ->
                        err(
                            IssueCode.INVALID_LITERAL,
                            "slot $outside is not in menu '${menu.id}': a ${rowsWord(menu.rows)} menu has slots 0 to ${capacity - 1}",
                            n.id,
                            "slots",
                        )
                    }
                }
            }
        }

        /**
         * Change [variable] by [amount] already starts from the variable, so an
         * amount that adds the same variable counts it twice.
         */
        fun checkAddsToItself(n: Node) {
            // Through toString and BigDecimal, 5.0 prints as 5 and 0.1 as 0.1, not as a long
            // binary fraction.
            fun addsToItselfNumber(d: Double) = BigDecimal(d.toString()).stripTrailingZeros().toPlainString()

            // Both are needed: the changed variable given as a variable reference, and an amount
            // wired to a math block.
            val name = n.inputs["variable"]?.variable?.name ?: return
            val math = n.inputs["amount"]?.block?.let { nodes[it] }?.takeIf { it.type == "math" } ?: return
            // A math block with no literal operation counts as an addition.
            val op = (math.inputs["operation"]?.literal as? JsonPrimitive)?.content ?: "add"
            if (op != "add" && op != "subtract") return // only an addition or subtraction counts
            // sides lists the operands that read the changed variable; for N + N it lists both.
            val sides = listOf("a", "b").filter { math.inputs[it]?.variable?.name == name }
            // "change N by (M + N)" is an addition as well; "change N by (M - N)"
            // takes the variable away, so it stays legal.
            if (sides.isEmpty() || (op == "subtract" && "a" !in sides)) return
            val sign = if (op == "subtract") "-" else "+"
            // The other side, if it is a number, is named in the warning.
            val other = math.inputs[if ("a" in sides) "b" else "a"]
            val number = (other?.literal as? JsonPrimitive)?.doubleOrNull
            // A non-numeric other side is shown as an ellipsis, and no worked numbers are given.
            val amount = number?.let(::addsToItselfNumber) ?: "…"
            // With the variable at 100, change N by (N + 5) gives meant 105, and the warning says
            // N becomes 205. Change N by (N - 5) gives meant 95, and N becomes 195.
            val meant = number?.let { if (op == "subtract") 100 - it else 100 + it }
            val consequence = if (meant == null) "" else
                " With 100, $name becomes ${addsToItselfNumber(100 + meant)}, not ${addsToItselfNumber(meant)}."
            val fix = if (op == "subtract") "To take $amount away, add -$amount" else "To add $amount, add just $amount"
            warn(
                IssueCode.ADDS_TO_ITSELF,
                "“Add to $name” already starts from $name, so adding ($name $sign $amount) adds " +
                    "$name to itself.$consequence $fix, or use “Set $name to ($name $sign $amount)”.",
                n.id,
                "amount",
            )
        }

        /**
         * Under a block_break or block_place trigger, the game changes the
         * event's block after the script, so a "Set block" on that very block is
         * undone unless the event was canceled before it.
         */
        fun checkBlockOverwritten(n: Node) {
            // The local trigger shadows the property. With no trigger, as under If interrupted,
            // nothing is warned.
            val trigger = trigger ?: return
            if (trigger.type != "block_break" && trigger.type != "block_place") return
            if (inInterrupt || inDeferred || late || canceledBefore) return
            // Only a change of the event's own block is undone.
            if (!isEventLocation(n.inputs["location"])) return
            val how = if (trigger.type == "block_break")
                "breaks the block after this script, so it becomes air"
            else
                "places the block after this script, so the placed block replaces it"
            warn(
                IssueCode.BLOCK_CHANGE_OVERWRITTEN,
                "“Set block” changes the very block of this event, but the game $how. " +
                    "Add “Cancel this event” above it to keep your block.",
                n.id,
                "location",
            )
        }

        /** A location input that names the event's block: the provided location, possibly through block_location. */
        fun isEventLocation(v: Value?): Boolean {
            if (v == null) return false
            // Only the provided 'location' itself, or one block_location reading it, counts; no
            // deeper path is followed.
            if (v.provided == "location") return true
            val b = v.block?.let { nodes[it] } ?: return false
            if (b.type != "block_location") return false
            return b.inputs["location"]?.provided == "location"
        }

        /** A by-name menu input must name a menu of this script. */
        fun checkMenuName(n: Node, key: String, v: Value) {
            // Only a string literal names a menu; other values are not checked here.
            val name = (v.literal as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return
            // An empty name on a trigger is allowed.
            if (name.isEmpty() && n.isTrigger) return
            // Already an error of this input: don't report it a second time.
            if (issues.any { it.blockId == n.id && it.input == key && it.code == IssueCode.INVALID_LITERAL }) return
            if (name !in menus) {
                val known = if (menus.isEmpty()) "it has none yet; make one in the Menus panel"
                else "its menus are ${menus.keys.sorted().joinToString(", ")}"
                err(IssueCode.UNKNOWN_MENU, "there is no menu '$name' in this script ($known)", n.id, key)
            }
        }

        /** A slot given as a number must exist in the menu named by [menuKey]. */
        fun checkMenuSlot(n: Node, key: String, v: Value, menuKey: String) {
            // Only a number literal slot with a string literal menu name is checked.
            val slot = (v.literal as? JsonPrimitive)?.doubleOrNull ?: return
            val name = (n.inputs[menuKey]?.literal as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return
            // A menu with bad rows is reported by checkMenus.
            val menu = menus[name]?.takeIf { it.rows in 1..6 } ?: return
            val cells = menu.rows * 9
            // Slot 2.5, or slot 27 in a 3-row menu, is refused; such a menu has slots 0 to 26.
            if (slot < 0 || slot >= cells || slot != floor(slot)) err(
                IssueCode.INVALID_LITERAL,
                "slot ${BigDecimal(slot.toString()).stripTrailingZeros().toPlainString()} is not in menu '${menu.id}': a " +
                    "${rowsWord(menu.rows)} menu has slots 0 to ${cells - 1}",
                n.id, key,
            )
        }

        /** Warn when a literal explosion power is over this server's limit. */
        fun checkExplosionPower(n: Node) {
            // Only a literal power is checked; a power from a block or variable is not known here.
            val power = (n.inputs["power"]?.literal as? JsonPrimitive)?.doubleOrNull ?: return
            if (power <= explosionMaxPower) return
            // A limit of 10.0 prints as 10.
            val cap = BigDecimal(explosionMaxPower.toString()).stripTrailingZeros().toPlainString()
            warn(
                code = IssueCode.EXPLOSION_POWER_CLAMPED,
                msg = "power ${BigDecimal(power.toString()).stripTrailingZeros().toPlainString()} is over this " +
                    "server's explosion limit of $cap, so the explosion will use $cap",
                id = n.id, input = "power",
            )
        }

        /**
         * True if the chain starting at [start] may pause: a pausing block, or a
         * block whose inline slot chain pauses.
         */
        fun chainPauses(start: String?): Boolean {
            val visited = HashSet<String>()
            var id = start
            // visited ends a looped chain; findCycles has already reported the cycle.
            while (id != null && visited.add(id)) {
                val n = nodes[id] ?: return false
                val def = defs[id]
                if (def?.pauses == true) return true
                // Inline slot bodies count. Deferred bodies do not make the chain pause.
                if (def != null && def.slots.any { it.mode == SlotMode.INLINE && chainPauses(n.slots[it.key]) }) return true
                id = n.next
            }
            return false
        }

        /**
         * Blocks that act on the triggering event work only under a trigger that
         * allows them, and only on the main part of the script before any pause.
         */
        fun checkEventTiming(n: Node, def: BlockDef) {
            val what = def.displayName
            val trig = trigger
            if (!inInterrupt && trig != null) {
                val only = def.onlyUnder
                // onlyUnder, when set, lists the allowed trigger types; otherwise any cancelable
                // trigger is allowed.
                if (if (only != null) trig.type !in only else !trig.cancelable) {
                    // Name the triggers the block does work under.
                    val fits = only?.mapNotNull { registry[it]?.displayName }
                        ?: registry.all
                            .filter { it.kind == BlockKind.TRIGGER && it.cancelable }
                            .map { it.displayName }.sorted()
                    err(
                        IssueCode.NOT_FOR_THIS_TRIGGER,
                        "“$what” does not work under “${trig.displayName}”: " +
                            (if (only != null) "it only works under"
                            else "the game cannot be stopped from this “When…” block. It works under") +
                            " " + fits.joinToString(", ") { "“$it”" } + ".",
                        n.id,
                    )
                    return
                }
                // Being inside a deferred slot takes precedence over late, so only one timing
                // error is given.
                if (inDeferred) err(
                    IssueCode.TOO_LATE_FOR_EVENT,
                    "“$what” is inside a “Later…” part, which runs after the game has finished the action. " +
                        "Move it out, to the main part of the script, before any Wait.",
                    n.id,
                ) else if (late) err(
                    IssueCode.TOO_LATE_FOR_EVENT,
                    "“$what” comes after a Wait. While the script waits the game carries on and " +
                        "finishes the action, so it is too late to act on it. Move it above the Wait.",
                    n.id,
                )
                return
            }
            // Reached under If interrupted, or when no trigger is known.
            err(
                IssueCode.NOT_FOR_THIS_TRIGGER,
                "“$what” acts on the event that started the script, and “If this run is canceled” runs after " +
                    "that is over. Use it in the main part of the script.",
                n.id,
            )
        }

        /** Warn when a literal Wait is longer than five minutes. */
        fun checkWaitLength(n: Node) {
            // Only a literal Wait is checked. Exactly 300 s is not warned, only more.
            val seconds = (n.inputs["seconds"]?.literal as? JsonPrimitive)?.doubleOrNull ?: return
            if (seconds <= LONG_WAIT_SECONDS) return
            warn(
                IssueCode.LONG_WAIT,
                "waits ${BigDecimal(seconds.toString()).stripTrailingZeros().toPlainString()} s, " +
                    "over 5 minutes. A restart ends paused runs; for long timers, use a saved timestamp " +
                    "in a saved variable instead",
                n.id,
                "seconds",
            )
        }

        /** Check a variable reference and its player; returns the declaration if found. */
        fun checkVarRef(n: Node, key: String, ref: VarRef, scope: Map<String, TypeRef>?): VariableDecl? {
            val decl = vars[ref.name]
            if (decl == null) {
                err(IssueCode.UNKNOWN_VARIABLE, "variable '${ref.name}' is not declared", n.id, key)
                return null
            }
            // The player of a per-player variable is a full value, checked as an input that
            // expects a player, so it may itself be a block, a provided value or a variable.
            if (decl.scope == VarScope.PLAYER) {
                if (ref.player == null) err(
                    IssueCode.MISSING_PLAYER, "per-player variable '${ref.name}' needs a player", n.id, key,
                )
                else checkValue(n, key, ref.player, T_PLAYER, scope, null)
            } else if (ref.player != null) err(
                IssueCode.UNEXPECTED_PLAYER,
                "variable '${ref.name}' is not per-player, remove its player", n.id, key,
            )
            return decl
        }

        /**
         * A name inside braces has to be a value this block can see: a declared
         * variable, a value in scope, or a built-in placeholder.
         */
        fun checkPlaceholders(n: Node, key: String, text: String, scope: Map<String, TypeRef>?) {
            val names = try {
                Placeholders.parse(text)
            } catch (e: IllegalArgumentException) {
                return err(IssueCode.INVALID_LITERAL, e.message!!, n.id, key)
            }.filterIsInstance<TextPart.Var>().map { it.name }
            for (name in names.distinct()) {
                // A declared variable takes precedence over an event value or built-in placeholder
                // of the same name.
                val decl = vars[name]
                if (decl == null) {
                    // Without a known scope nothing is checked.
                    if (scope != null && name !in scope && name !in BUILT_IN_PLACEHOLDERS) {
                        err(
                            IssueCode.UNKNOWN_VARIABLE,
                            "placeholder {$name}: no variable or event value named '$name' here",
                            n.id, key,
                        )
                        continue
                    }
                    // {money} shows a player's money, so it needs a player in scope.
                    if (scope != null && name !in scope && name == "money" &&
                        scope["player"]?.let { T_PLAYER.accepts(it) } != true
                    ) err(
                        IssueCode.MISSING_PLAYER,
                        "placeholder {money}: it shows a player's money, and there is no 'player' value here",
                        n.id, key,
                    )
                    continue
                }
                // A per-player variable needs a player in scope, just like reading it.
                if (decl.scope == VarScope.PLAYER && scope != null &&
                    scope["player"]?.let { T_PLAYER.accepts(it) } != true
                ) err(
                    IssueCode.MISSING_PLAYER,
                    "placeholder {$name}: per-player variable '$name' needs a 'player' value here, and there is none",
                    n.id, key,
                )
            }
        }

        /** Check a literal against the input's type, its placeholders and its options. */
        fun checkLiteral(
            n: Node, key: String, lit: JsonElement, expected: TypeRef?, inp: InputDef?,
            scope: Map<String, TypeRef>?,
        ) {
            // With no expected type, the literal is not checked at all.
            expected ?: return
            when (expected.base) {
                ValueType.VARIABLE -> err(
                    IssueCode.TYPE_MISMATCH, "input expects a variable reference, not a literal", n.id, key,
                )

                ValueType.PLAYER, ValueType.ENTITY -> err(
                    IssueCode.LITERAL_NOT_ALLOWED,
                    "a ${expected.base.id} cannot be a literal; use a block or provided value", n.id, key,
                )

                else -> {
                    // The first literal error ends this input's checks; no placeholder or option
                    // check follows.
                    literalError(lit, expected, inp)?.let { msg ->
                        err(IssueCode.INVALID_LITERAL, msg, n.id, key); return
                    }
                    // Text literals may carry {placeholders}; check the names they use.
                    if (!n.isTrigger && Placeholders.appliesTo(inp, expected)) {
                        val texts = if (lit is JsonArray) lit.map { (it as JsonPrimitive).content }
                        else listOf((lit as JsonPrimitive).content)
                        for (t in texts) checkPlaceholders(n, key, t, scope)
                    }
                    inp?.options?.let { opts ->
                        val chosen = (lit as JsonPrimitive).content
                        // Options are matched on the literal's text content.
                        val opt = opts.find { it.value == chosen } ?: return err(
                            IssueCode.INVALID_LITERAL,
                            "'$chosen' is not one of ${opts.map { it.value }}", n.id, key,
                        )
                        opt.minVersion?.takeIf { it > target }?.let {
                            err(
                                IssueCode.REQUIRES_NEWER_SERVER,
                                "option '$chosen' needs Minecraft $it or newer; target is $target",
                                n.id, key,
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val COMMAND = "command"
        const val DEFAULT_EXPLOSION_MAX_POWER = 10.0

        private val T_PLAYER = TypeRef(ValueType.PLAYER)
        private const val LONG_WAIT_SECONDS = 300.0
        const val MENU_CLICK = "menu_click"

        /** Names a placeholder may use that are not saved variables. */
        val BUILT_IN_PLACEHOLDERS = setOf("money", "currency")
        const val RESERVED_VARIABLE_PREFIX = "server-editor:"
        const val BOARD_SCRIPT_ID = "server-editor-board"
        private const val MONEY_MAX = 1E12
        private val LOOPS = setOf("repeat", "for_each_player")

        /**
         * Block ids are 1 to 64 letters, digits, '_', '.' or '-'.
         */
        private val ID = Regex("[A-Za-z0-9_.-]{1,64}")
        val MENU_ID = Regex("[a-z0-9_-]{1,32}")
        /**
         * A script id starts with a lowercase letter or digit and is 64 characters at most.
         */
        private val SCRIPT_ID = Regex("[a-z0-9][a-z0-9_-]{0,63}")

        /** The name of a command trigger, if it is a literal string. */
        fun commandName(t: Trigger): String? =
            (t.inputs["name"]?.literal as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun scopeWord(s: VarScope) = when (s) {
            VarScope.LOCAL -> "local"
            VarScope.PLAYER -> "per-player"
            VarScope.GLOBAL -> "global"
        }

        private fun rowsWord(rows: Int) = if (rows == 1) "1-row" else "$rows-row"
    }
}

// --- literal validation ---

private val NUM: String = "a number"

private val LOCATION_FIELDS = mapOf(
    "x" to Field(NUM, required = true) { isNum(it) },
    "y" to Field(NUM, required = true) { isNum(it) },
    "z" to Field(NUM, required = true) { isNum(it) },
    "world" to Field("text") { isText(it) },
    "yaw" to Field(NUM) { isNum(it) },
    "pitch" to Field(NUM) { isNum(it) },
)

private val ITEM_FIELDS = mapOf(
    "material" to Field("text", required = true) { isText(it) },
    "name" to Field("text") { isText(it) },
    "amount" to Field(NUM) { isNum(it) },
    "lore" to Field("a list of text") { it is JsonArray && it.all { e -> isText(e) } },
)

/**
 * A quoted number such as "5" is text, not a number; a JSON null fails too.
 */
private fun isNum(el: JsonElement) = el is JsonPrimitive && !el.isString && el.doubleOrNull != null

private fun isBool(el: JsonElement) = el is JsonPrimitive && !el.isString && el.booleanOrNull != null

private fun isText(el: JsonElement) = el is JsonPrimitive && el.isString

private fun objectError(el: JsonElement, fields: Map<String, Field>): String? {
    if (el !is JsonObject) return "expected an object"
    // Unknown fields are reported before missing ones, and only the first problem is returned:
    // {"x":1,"q":2} gives unknown field 'q'.
    for (k in el.keys) if (k !in fields) return "unknown field '$k'"
    for ((k, f) in fields) {
        val present = el[k]
        if (present == null) {
            if (f.required) return "missing '$k'"
        } else if (!f.ok(present)) {
            return "'$k' must be ${f.what}"
        }
    }
    return null
}

/** The error message for a literal of [t] as [el], or null. Enforces the
 *  constraints of [inp] when it is given. */
fun literalError(el: JsonElement, t: TypeRef, inp: InputDef?): String? = when (t.base) {
    ValueType.NUMBER -> {
        if (!isNum(el)) "expected a number" else {
            val v = (el as JsonPrimitive).doubleOrNull!!
            val min = inp?.min
            val max = inp?.max
            when {
                // min and max are inclusive.
                min != null && v < min -> "must be at least $min"
                max != null && v > max -> "must be at most $max"
                else -> null
            }
        }
    }
    ValueType.TEXT -> {
        if (!isText(el)) "expected text"
        else if (inp != null) textRuleError((el as JsonPrimitive).content, inp) else null
    }
    ValueType.BOOLEAN -> if (isBool(el)) null else "expected true or false"
    ValueType.LOCATION -> objectError(el, LOCATION_FIELDS)
    ValueType.ITEM -> objectError(el, ITEM_FIELDS)
    ValueType.LIST -> {
        if (el !is JsonArray) "expected a list" else {
            val of = t.of
            // A list with no element type accepts any array. Otherwise the first bad element is
            // named by its index, as in "item 2: expected a number".
            if (of == null) null
            else el.withIndex().firstNotNullOfOrNull { (i, e) ->
                literalError(e, TypeRef(of), null)?.let { "item $i: $it" }
            }
        }
    }
    else -> "${t.base.id} cannot be a literal"
}

/** The first violated text rule of [inp] as a message, or null. */
fun textRuleError(text: String, inp: InputDef): String? {
    val what = inp.name.lowercase()
    val minLength = inp.minLength
    val maxLength = inp.maxLength
    val patternRegex = inp.patternRegex
    return when {
        // The first broken rule wins, in the order min length, max length, pattern. Length is
        // String.length, in UTF-16 chars.
        minLength != null && text.length < minLength ->
            if (text.isEmpty()) "$what must not be empty" else "$what must be at least ${characterCount(minLength)}"
        maxLength != null && text.length > maxLength ->
            "$what must be at most ${characterCount(maxLength)}"
        patternRegex != null && !patternRegex.matches(text) -> {
            // Long texts are cut to 40 characters plus an ellipsis in the message.
            val shown = if (text.length > 40) text.take(40) + "\u2026" else text
            "$what '$shown' ${describePattern(inp.pattern!!)}"
        }
        else -> null
    }
}

/** A plain-English form of an input's pattern: a bracket set becomes "may only
 *  use A-Z a-z 0-9 - _". */
private fun describePattern(p: String): String {
    // Only a whole pattern made of one bracket set and a *, with no ], \ or ^ inside, is put into
    // words: [A-Za-z0-9_-]* gives "may only use A-Z a-z 0-9 _ -". Any other pattern is shown as it
    // is.
    val m = Regex("\\[([^\\]\\\\^]+)]\\*").matchEntire(p)
    if (m != null) {
        val cls = m.groupValues[1]
        // A range is a letter or digit, a hyphen, then a letter or digit; every other char, a lone
        // hyphen included, stands alone.
        return "may only use " + Regex("[A-Za-z0-9]-[A-Za-z0-9]|.")
            .findAll(cls).joinToString(" ") { it.value }
    }
    return "must match $p"
}

private fun characterCount(n: Int) = if (n == 1) "1 character" else "$n characters"
