package com.melrelio.app

/**
 * Orders conversations by their latest message, most recent first.
 */
class MessageLatestDescendingComparator : Comparator<Map.Entry<*, Iterable<SeenMessage>>> {
    /**
     * Arguments are swapped so the result is newest-first; maxOf throws on a conversation with no
     * messages.
     */
    override fun compare(a: Map.Entry<*, Iterable<SeenMessage>>, b: Map.Entry<*, Iterable<SeenMessage>>): Int =
        compareValues(b.value.maxOf { it.at }, a.value.maxOf { it.at })
}
