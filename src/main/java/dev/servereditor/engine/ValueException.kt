/*
 * An exception type that carries only a message about a value.
 */
package dev.servereditor.engine

class ValueException(message: String) : Exception(message)
