// Stand-in for the OkHttp API monitor (com.commoncomponent.apimonitor): where the monitor reports each call.
package com.commoncomponent.apimonitor;

import com.commoncomponent.apimonitor.bean.ApiMonitorDataBean;
import com.commoncomponent.apimonitor.bean.NetState;

public abstract class ApiMonitorCallback {
    /** A host the monitor may ping to tell a dead network from a dead server. */
    public abstract String getPingDomain();

    public abstract void onFailReport(ApiMonitorDataBean data, NetState netState);

    public abstract void onSuccessReport(ApiMonitorDataBean data, NetState netState);
}
