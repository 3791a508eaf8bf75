/*
 * Maps each TypeRef to one string and back: serialize writes its toString form, such as
 * "list<entity>", and deserialize passes that string to TypeRef.parse.
 */
package dev.servereditor.graph

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object TypeRefSerializer : KSerializer<TypeRef> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("TypeRef", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: TypeRef) {
        encoder.encodeString(value.toString())
    }

    /**
     * A string naming a list of lists or of variables fails parse's require check and throws
     * IllegalArgumentException.
     */
    override fun deserialize(decoder: Decoder): TypeRef = TypeRef.parse(decoder.decodeString())
}
