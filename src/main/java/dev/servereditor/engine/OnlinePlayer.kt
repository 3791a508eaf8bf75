package dev.servereditor.engine

/** A player the host considers online, with their current location. */
class OnlinePlayer(val player: PlayerValue, val at: LocationValue)
