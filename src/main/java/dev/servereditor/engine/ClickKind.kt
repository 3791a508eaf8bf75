package dev.servereditor.engine

/**
 * What the player did to a menu slot, as a plain value with a stable [id].
 */
enum class ClickKind(val id: String) {
    /**
     * Each id is what a menu_click run is given as its click value.
     */
    LEFT("left"),

    RIGHT("right"),

    SHIFT_LEFT("shift_left"),
    SHIFT_RIGHT("shift_right"),

    MIDDLE("middle"),

    NUMBER_KEY("number_key"),

    DROP("drop"),

    DOUBLE_CLICK("double_click"),

    /** Any click not covered above. */
    OTHER("other"),
    /**
     * The ids are matched as text, so an id cannot change without changing what scripts see.
     */
    ;

    /** True for both shift-clicks. */
    val shift: Boolean get() = this == SHIFT_LEFT || this == SHIFT_RIGHT
}
