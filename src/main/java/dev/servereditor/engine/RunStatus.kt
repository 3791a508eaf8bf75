/*
 * Names the six lifecycle states a script execution can report.
 */
package dev.servereditor.engine

enum class RunStatus { READY, RUNNING, PAUSED, DONE, ABORTED, CANCELED }
