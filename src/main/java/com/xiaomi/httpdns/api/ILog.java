package com.xiaomi.httpdns.api;

/**
 * 日志输出的监听：收到 SDK 的每条调试与错误日志
 */
public interface ILog {
    void log(String msg);
}
