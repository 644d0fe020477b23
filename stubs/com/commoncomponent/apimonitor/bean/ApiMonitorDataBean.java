// Stand-in for the OkHttp API monitor (com.commoncomponent.apimonitor): the timings of one monitored call.
package com.commoncomponent.apimonitor.bean;

import java.util.List;

public class ApiMonitorDataBean {
    private String scheme;
    private String host;
    private int port;
    private String path;
    private List<String> ips;
    private int netCode;
    private String errorMsg;
    private long dateTime;
    private long dns;
    private long connect;
    private long handShake;
    private long requestDataSend;
    private long responseFirstByte;
    private long responseAllByte;
    private long allDuration;

    public String getScheme() { return scheme; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getPath() { return path; }
    public List<String> getIps() { return ips; }
    public int getNetCode() { return netCode; }
    public String getErrorMsg() { return errorMsg; }
    public long getDateTime() { return dateTime; }
    public long getDns() { return dns; }
    public long getConnect() { return connect; }
    public long getHandShake() { return handShake; }
    public long getRequestDataSend() { return requestDataSend; }
    public long getResponseFirstByte() { return responseFirstByte; }
    public long getResponseAllByte() { return responseAllByte; }
    public long getAllDuration() { return allDuration; }
}
