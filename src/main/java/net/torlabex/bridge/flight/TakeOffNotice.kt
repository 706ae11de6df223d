/*
 * A null message posts a hovering notice; any other message is posted as the failure text.
 */
package net.torlabex.bridge.flight

internal object TakeOffNotice : (String?) -> Unit { override fun invoke(msg: String?) {
    FlightEngine.post(if (msg == null) "Motors on — hovering at takeoff altitude." else "Takeoff failed: $msg")
} }
