package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** A message body with nothing in it: `{}`. */
@Serializable
class EmptyData
