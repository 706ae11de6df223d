/*
 * Holds an id, a title and a summary together as one immutable value.
 */
package net.torlabex.bridge.ui

/**
 * Equality and hashCode compare all three fields, not just the id.
 */
internal data class ShotSpec(val id: String, val title: String, val summary: String)
