/*
 * Groups a list of strings by the string itself, so eachCount gives how often each name occurs.
 */
package dev.servereditor.paper

import kotlin.collections.Grouping

class NameGrouping(private val source: Iterable<String>) : Grouping<String, String> {
        override fun sourceIterator() = source.iterator()

        /**
         * The key is the element itself, so equal strings fall into one group.
         */
        override fun keyOf(element: String) = element
    }
