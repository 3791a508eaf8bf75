@file:JvmName("ValuesKt")

package dev.servereditor.engine

import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.ValueType

internal val T_NUMBER = TypeRef(ValueType.NUMBER)
internal val T_TEXT = TypeRef(ValueType.TEXT)
internal val T_BOOLEAN = TypeRef(ValueType.BOOLEAN)
internal val T_PLAYER = TypeRef(ValueType.PLAYER)
internal val T_ENTITY = TypeRef(ValueType.ENTITY)
internal val T_LOCATION = TypeRef(ValueType.LOCATION)
internal val T_ITEM = TypeRef(ValueType.ITEM)
