package dev.servereditor.engine

/** Cap on rows returned by one top-N read. */
const val TOP_ROWS_MAX = 5000
