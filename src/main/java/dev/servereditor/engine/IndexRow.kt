/*
 * One index line: variable scope, name, type and owner count.
 */
package dev.servereditor.engine

data class IndexRow(val global: Boolean, val name: String, val type: String, val entries: Int)
