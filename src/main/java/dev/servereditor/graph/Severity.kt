package dev.servereditor.graph

import kotlinx.serialization.Serializable

/** How bad an [Issue] is: an error keeps a script from loading, a warning does not. */
@Serializable
enum class Severity { ERROR, WARNING }
