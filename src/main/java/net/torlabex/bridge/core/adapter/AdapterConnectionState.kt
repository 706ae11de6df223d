/*
 * Lists the eight connection and flight phases an adapter can report.
 */
package net.torlabex.bridge.core.adapter

enum class AdapterConnectionState {
    DISCONNECTED,
    CONNECTING,
    READY,
    MISSION_LOADED,
    EXECUTING,
    HOLDING,
    RETURNING_HOME,
    FAULTED
}
