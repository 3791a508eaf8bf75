package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** The body of `runs.list.result`. */
@Serializable
data class RunsListData(val caps: RunCaps, val cleanups: Int, val scripts: List<RunsScript>)
