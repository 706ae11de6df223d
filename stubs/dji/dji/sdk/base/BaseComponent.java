package dji.sdk.base;

/** Stand-in for DJI MSDK 4.16.4 BaseComponent: the base of every aircraft component. */
public abstract class BaseComponent {
}
