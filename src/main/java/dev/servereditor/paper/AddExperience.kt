package dev.servereditor.paper

/** Adds two experience amounts. */
internal object PaperPlatformGiveExperienceClosure : (Int, Int) -> Int {
	override fun invoke(left: Int, right: Int): Int {
		return left + right
	}
}
