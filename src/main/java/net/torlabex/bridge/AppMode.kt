package net.torlabex.bridge

/**
 * The service mode the app runs in.
 */
enum class AppMode { HOBBY, PRO }
