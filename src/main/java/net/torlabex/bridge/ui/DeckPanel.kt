package net.torlabex.bridge.ui

/** Panels the flight deck can show. */
enum class DeckPanel { BATTERY, CAMERA, SAFETY, DIAGNOSTICS, SHOTS }
