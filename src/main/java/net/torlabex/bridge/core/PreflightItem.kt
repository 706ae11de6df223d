/*
 * One checklist entry: an ID that checks match on, plus a label and hint.
 */
package net.torlabex.bridge.core

data class PreflightItem(val id: String, val label: String, val hint: String)
