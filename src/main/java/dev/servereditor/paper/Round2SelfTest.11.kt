package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.EntityValue
import dev.servereditor.engine.EventHandle
import dev.servereditor.engine.PlayerValue
import net.kyori.adventure.text.Component
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Block
import org.bukkit.entity.Cow
import java.io.File
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

internal class Round2SelfTest(
    private val plugin: ServerEditorPlugin,
    private val tester: PlayerValue,
    private val scriptsDir: File,
    private val said: MutableList<String>,
) {
        /** The block [dx] steps along x from [origin], on the test row. */
        private fun lookingBlock(origin: Location, dx: Int): Block =
            world.getBlockAt(origin.blockX + dx, origin.blockY, origin.blockZ)

        /** Spawns a cow without AI [dx] along x from [origin], centred on its block. */
        private fun lookingCow(origin: Location, dx: Double): Cow = world.spawn(
            Location(world, origin.x + dx + 0.5, origin.y, origin.z + 0.5),
            Cow::class.java,
        ) { it.setAI(false) }

        /** look passes over grass, and through water unless told to stop on fluid. */
        private fun lookingLambda4(
            eye: Location,
            origin: Location,
        ): String {
            lookingBlock(origin, 7).type = Material.SHORT_GRASS
            val grass = PaperWorld.look(eye, null, 12.0, stopOnFluid = false).block?.type
            lookingBlock(origin, 7).type = Material.WATER
            // level with the water block, facing along the row
            val looking =
                Location(
                    world,
                    eye.x,
                    origin.y + 0.5,
                    eye.z,
                    -90f,
                    0f,
                )
            val through = PaperWorld.look(looking, null, 12.0, stopOnFluid = false).block?.type
            val stopped = PaperWorld.look(looking, null, 12.0, stopOnFluid = true).block?.type
            lookingBlock(origin, 7).type = Material.AIR
            return all(
                expect(grass, "STONE"), // grass is passed over
                expect(through, "STONE"), // water is passed through
                expect(stopped, "WATER"), // stopping on fluid reports the water
            )
        }

        /** look reports the entity in sight, skips an excluded one, and reports no block in open air. */
        private fun lookingLambda5(
            eye: Location,
            origin: Location,
        ): String {
            val front = lookingCow(origin, 6.0)
            val seen = PaperWorld.look(eye, null, 12.0, stopOnFluid = false)
            val own = PaperWorld.look(eye, front, 12.0, stopOnFluid = false)
            front.remove()
            val behind = lookingCow(origin, 12.0)
            val hidden = PaperWorld.look(eye, null, 14.0, stopOnFluid = false)
            // a parallel sightline three blocks over, with nothing in it
            val open =
                PaperWorld.look(
                    Location(
                        world,
                        eye.x,
                        eye.y,
                        eye.z + 3,
                        -90f,
                        0f,
                    ),
                    null,
                    14.0,
                    stopOnFluid = false,
                )
            behind.remove()
            return all(
                expect(seen.entity, EntityValue(front.uniqueId)),
                expect(seen.block?.type, "STONE"), // looking past the cow finds the wall
                expect(own.entity, null), // the excluded entity is not reported
                expect(hidden.entity, null),
                expect(hidden.block?.type, "STONE"),
                expect(open.block, null), // nothing hit gives no block
            )
        }

        /**
         * Fires entity clicks at the r2-look script: once looking along the row,
         * once looking straight up with nothing in sight.
         */
        private fun lookingLambda7(
            eye: Location,
            origin: Location,
        ): String {
            val reload = reload()
            val r2 = reload.single { it.id == "r2-look" }
            if (!r2.ok) return r2.issues.toString()
            val marker =
                lookingCow(origin, 0.0).apply {
                    addScoreboardTag("look")
                }
            platform.fakeEyes[tester.uuid] = eye
            said.clear()
            plugin.dispatch("entity_click", entityClickFired(tester, marker, Probe()))
            val glass = lookingBlock(origin, 10).type
            // second click looking straight up: nothing in sight
            platform.fakeEyes[tester.uuid] =
                Location(world, eye.x, eye.y, eye.z, 0f, -90f)
            plugin.dispatch("entity_click", entityClickFired(tester, marker, Probe()))
            val told = said()
            platform.fakeEyes.remove(tester.uuid)
            marker.remove()
            File(scriptsDir, "r2-look.json").delete()
            reload() // unload the removed script
            for (dx in 0..14) lookingBlock(origin, dx).type = Material.AIR
            return all(
                expect(glass, Material.GLASS),
                expect(told, listOf("nothing in sight")), // with nothing in sight the script says so
            )
        }

    private class Probe : EventHandle() {
        var cancels = 0

        override fun onCancel(): Unit {
            cancels++
        }
    }

    private class Linkage private constructor(
        private val value: Any?,
        private val error: LinkageError?,
    ) {
        fun get(): Any? {
            val thrown = error
            if (thrown != null) throw thrown // every caller trips the same error
            return value
        }

        companion object {
            val cells = AtomicReferenceArray<Linkage?>(2)

            fun keep(i: Int, value: Any?, error: LinkageError?): Linkage {
                cells.compareAndSet(i, null, Linkage(value, error))
                return cells[i]!!
            }

            fun site(bootstrap: MethodHandle, vararg args: Any?): Any =
                try {
                    val made = bootstrap.invokeWithArguments(*args)
                    val site = made as? CallSite ?: throw ClassCastException()
                    if (site.target.type() != args[2]) throw WrongMethodTypeException()
                    site
                } catch (error: Error) { throw error } catch (cause: Throwable) { throw BootstrapMethodError(cause) }

            fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? =
                try {
                    val leadsWithLookup =
                        bootstrap.type().parameterCount() >= 2 &&
                            bootstrap.type().parameterType(0) == MethodHandles.Lookup::class.java
                    if (!leadsWithLookup) throw BootstrapMethodError()
                    MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
                } catch (error: Error) { throw error } catch (cause: Throwable) { throw BootstrapMethodError(cause) }

            fun failure(thrown: ReflectiveOperationException): LinkageError {
                if (thrown.cause is LinkageError) return thrown.cause as LinkageError
                val made =
                    when (thrown) {
                        is IllegalAccessException -> IllegalAccessError(thrown.message)
                        is NoSuchMethodException -> NoSuchMethodError(thrown.message)
                        is NoSuchFieldException -> NoSuchFieldError(thrown.message)
                        else -> IncompatibleClassChangeError(thrown.message)
                    }
                return made.apply { initCause(thrown.cause ?: thrown) }
            }

            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T
        }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException = throw thrown as T

        /** Type switch over Component and String, linked on first use and starting at [restart]. */
        private fun typeSwitch(value: Any?, restart: Int): Int {
            val linked =
                Linkage.cells[0] ?: try {
                    Linkage.keep(
                        0,
                        Linkage.site(
                            switchBootstrap(),
                            MethodHandles.lookup(),
                            "typeSwitch",
                            switchType(),
                            Component::class.java,
                            String::class.java,
                        ),
                        null,
                    )
                } catch (error: LinkageError) {
                    Linkage.keep(0, null, error)
                }
            try {
                return (linked.get() as CallSite).target.invoke(value, restart) as Int
            } catch (thrown: Throwable) {
                throw Linkage.pass<Throwable>(thrown)
            }
        }

        private fun switchBootstrap(): MethodHandle {
            val linked =
                Linkage.cells[1] ?: try {
                    Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()),
                        null,
                    )
                } catch (error: ReflectiveOperationException) {
                    Linkage.keep(1, null, Linkage.failure(error))
                } catch (error: LinkageError) {
                    Linkage.keep(1, null, error)
                }
            return linked.get() as MethodHandle
        }

        private fun bootstrapType(): MethodType =
            MethodType.methodType(
                CallSite::class.java,
                arrayOf<Class<*>>(
                    MethodHandles.Lookup::class.java,
                    String::class.java,
                    MethodType::class.java,
                    Array<Any>::class.java,
                ),
            )

        private fun switchType(): MethodType =
            MethodType.methodType(Int::class.java, arrayOf<Class<*>>(Any::class.java, Int::class.java))
    }
}
