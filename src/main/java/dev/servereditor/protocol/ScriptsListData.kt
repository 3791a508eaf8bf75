/*
 * A serializable message body carrying a list of script entries.
 */
package dev.servereditor.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ScriptsListData(val scripts: List<ScriptEntry>)
