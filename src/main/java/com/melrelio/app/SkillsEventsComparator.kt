/*
 * Compares events only by their start values, ascending.
 */
package com.melrelio.app

/** Orders events soonest-first. */
class SkillsEventsComparator : Comparator<Skills.Event> {
    override fun compare(a: Skills.Event, b: Skills.Event): Int = compareValues(a.start, b.start)
}
