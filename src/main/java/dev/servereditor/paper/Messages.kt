package dev.servereditor.paper

const val BRAND = "Cube Code"
