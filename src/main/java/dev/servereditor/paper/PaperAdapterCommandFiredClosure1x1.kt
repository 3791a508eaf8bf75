package dev.servereditor.paper

import kotlin.jvm.internal.FunctionReferenceImpl
import org.bukkit.permissions.Permissible

/** Bound reference to `Permissible::hasPermission`. */
internal class PaperAdapterCommandFiredClosure1x1(receiver0: Any?) :
    (String) -> Boolean, FunctionReferenceImpl(1, receiver0,
        Permissible::class.java, "hasPermission", "hasPermission(Ljava/lang/String;)Z", 0) {
    override fun invoke(p0: String) = (receiver as Permissible).hasPermission(p0)
}
