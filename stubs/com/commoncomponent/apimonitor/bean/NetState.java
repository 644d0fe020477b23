// Stand-in for the OkHttp API monitor (com.commoncomponent.apimonitor): the network a monitored call went over.
package com.commoncomponent.apimonitor.bean;

public enum NetState {
    NOT_CONNECTED, UNKNOWN, ETHERNET, WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G
}
