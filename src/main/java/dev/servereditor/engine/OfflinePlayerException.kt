package dev.servereditor.engine

/** Thrown when a player needed for an action is offline. */
class OfflinePlayerException(message: String) : Exception(message)
