package dji.sdk.airlink;

import dji.sdk.base.BaseComponent;

/** Stand-in for DJI MSDK 4.16.4 WiFiLink, named by AirLink's constructor only. */
public class WiFiLink extends BaseComponent {
}
