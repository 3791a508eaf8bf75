package dev.servereditor.paper

/** Adds two experience amounts. */
internal object AddExperience : (Int, Int) -> Int {
	/**
	 * This is plain Int addition, so a total past Int.MAX_VALUE wraps to a negative number.
	 */
	override fun invoke(left: Int, right: Int): Int {
		return left + right
	}
}
